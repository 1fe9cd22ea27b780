// Stand-in for the Fabric mod loader (not served by any registry here): the "client" entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
