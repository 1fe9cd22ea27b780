package nest.addon.mtrante.network;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import mtr.data.RailwayData;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class ServerReceiver {

    // Packet handler

    // Train ID : Queue of notches
    private static final Map<Long, Queue<Integer>> notchQueueMap = new ConcurrentHashMap<>();

    public static void register() {

        ServerPlayNetworking.registerGlobalReceiver(
                PacketIds.NOTCH,
                (server, player, handler, buf, sender) -> {

                    long trainId = buf.readLong();
                    long sequence = buf.readLong(); // unused for now
                    int notch = buf.readInt();

                    server.execute(() -> {

                        handle(
                                server,
                                player,
                                trainId,
                                sequence,
                                notch
                        );
                    });
                }
        );
    }


    // Handle

    private static void handle(
            MinecraftServer server,
            class_3222 player,
            long trainId,
            long sequence,
            int notch
    ) {

        // Only the manual train that the sending player rides takes the notch, as the wheel sends it
        if (RailwayData.getInstance(player.method_14220()).trains.stream().noneMatch(train -> train.id == trainId && train.isCurrentlyManual() && train.isPlayerRiding(player))) {
            return;
        }

        notchQueueMap
                .computeIfAbsent( // get current queue, create one if it does not exist
                        trainId,
                        k -> new ConcurrentLinkedQueue<>()
                )
                .add(notch); // add notch to queue
    }


    // Retrieve result

    /**
     * Retrieves (and removes) the oldest Notch value for a train.
     *
     * @return notch value or null if queue is empty
     */

    public static Integer pollNotch(long trainId) {

        Queue<Integer> queue = notchQueueMap.get(trainId);

        if (queue == null) {

            return null;
        }

        return queue.poll();
    }
}
