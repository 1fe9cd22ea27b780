// Stand-in for the Fabric API (not served by any registry here): a packet sender (nothing of it is used).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
