// Stand-in for the Fabric API (not served by any registry here): server-side play channels. Packets go to the
// client of this single-player game, in process, as a copy of the buffer.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

    /** False when the channel already has a receiver (the new one is not added). */
    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static PlayChannelHandler unregisterGlobalReceiver(class_2960 channel) {
        return RECEIVERS.remove(channel);
    }

    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        ClientPlayNetworking.receive(channel, buf);
    }

    /** A packet from the client arrives: the channel's receiver gets a copy; none drops it. */
    public static void receive(class_3222 player, class_2960 channel, class_2540 buf) {
        final PlayChannelHandler handler = RECEIVERS.get(channel);
        if (handler != null) handler.receive(player.field_13995, player, new class_3244(), new class_2540(Unpooled.copiedBuffer(buf)), null);
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }
}
