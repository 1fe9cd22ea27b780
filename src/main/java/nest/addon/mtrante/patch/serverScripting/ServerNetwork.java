/*
 * Lets server code register and remove Fabric receivers for packets from clients, keyed by
 * identifier. Each incoming packet goes to a PacketHandler, whose signature matches Fabric's
 * receiver callback.
 */
package nest.addon.mtrante.patch.serverScripting;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public class ServerNetwork {
    /**
     * Identifier in the nest-mtrante-patch namespace for client-sent shared data; register and
     * unregister take the id as a parameter, so callers pass this or another id.
     */
    public static final class_2960 CHANNEL_ID = new class_2960("nest-mtrante-patch", "shared_data_from_client");

    public static void register(PacketHandler handler, class_2960 packetId) {
        // The method reference adapts PacketHandler to Fabric's global receiver type, so one
        // handler serves that id for every player.
        ServerPlayNetworking.registerGlobalReceiver(packetId, handler::handle);
    }

    public static void unregister(class_2960 packetId) {
        ServerPlayNetworking.unregisterGlobalReceiver(packetId);
    }

    @FunctionalInterface
    public interface PacketHandler {
        void handle(MinecraftServer server,
                    class_3222 player,
                    class_3244 handler,
                    class_2540 buf,
                    PacketSender responseSender);
    }
}
