// Stand-in for the Fabric mod loader (not served by any registry here): the "main" entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
