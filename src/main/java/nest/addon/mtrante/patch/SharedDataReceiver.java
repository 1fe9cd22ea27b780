/*
 * Decodes packets from clients on the shared-data channel and applies them to train state on the
 * server thread. A packet whose first string is not "Request" carries a train id and a float, and
 * it updates a per-train speed, acceleration or limit map. A "Request" packet names a request type
 * and may carry a typed body; it is answered or acted on through SharedDataSenderServer. Both
 * request handlers record the last request in RequestProcess's static fields.
 */
package nest.addon.mtrante.patch;

import java.util.Objects;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class SharedDataReceiver {
    public static final class_2960 CHANNEL_ID = new class_2960("nest-mtrante-patch", "shared_data_from_client");

    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(CHANNEL_ID, (server, player, handler, buf, responseSender) -> {
            // Read the buffer here, before handing off to the server thread
            final String type = buf.method_19772();
            if (!Objects.equals(type, "Request")) {
                final long id = buf.readLong();
                final float speed = buf.readFloat();

                // Run on the server thread
                server.execute(() -> {
                    handlePacket(server, player, type, id, speed);
                });
            } else {
                // Client requesting data from the server
                final String requestType = buf.method_19772();
                final long id = buf.readLong();
                final String isBodySendNext = buf.method_19772();
                final Object body;

                // A body follows only when this marker string is present. Its type string picks
                // how the value is read, and an unrecognised type leaves the body null with
                // nothing more read.
                if (isBodySendNext.equals("==BODY==")) {
                    final String bodyType = buf.method_19772();

                    if (bodyType.equals("String")) {
                        body = buf.method_19772();
                    } else if (bodyType.equals("Long")) {
                        body = buf.readLong();
                    } else if (bodyType.equals("Boolean")) {
                        body = buf.readBoolean();
                    } else {
                        body = null;
                    }

                    server.execute(() -> {
                        handlePacketRequest(server, player, type, requestType, id, bodyType, body);
                    });
                }

                // Run on the server thread
                server.execute(() -> {
                    handlePacketRequest(server, player, type, requestType, id);
                });
            }
        });
    }


    private static void handlePacketRequest(MinecraftServer server, class_3222 player, String type, String requestType, long id, String bodyType, Object body) {
        RequestProcess.type = type;
        RequestProcess.requestType = requestType;
        RequestProcess.id = id;
        RequestProcess.update = true;

        // The bodyType check guards the casts: a Long body is boxed as Long, so the cast unboxes
        // it.
        if (requestType.equals("setRouteIdToServer") && bodyType.equals("Long")) {
            TrainStateClass.routeIdSave.put(id, (long) body);
        }

        if (requestType.equals("executeScript") && bodyType.equals("String")) {
            if (MTRANTENESTPatch.config.serverScriptingStatus) {
                ServerScripting.registerScript(id, (String) body);
            } else {
                System.err.println("Server Scripting: disallowed");
            }
        }

        if (requestType.equals("setCouplingMode") && bodyType.equals("Long")) {
            TrainStateClass.couplingMode.put(id, (Long) body);

            // Echoes the stored mode back to the sender, so the client sees the value the server
            // now holds.
            SharedDataSenderServer.sendResponseLong(player, requestType, id, (Long) body);
        }
    }

    private static void handlePacket(MinecraftServer server, class_3222 player, String type, long id, float speed) {
        // The received value is sent back to the player before any map is updated, for every type,
        // including unknown ones.
        SharedDataSenderServer.send(player, type, id, speed);

        if (Objects.equals(type, "speed")) {
            TrainStateClass.CustomSpeedHashMap.put(id, speed);
        }

        if (Objects.equals(type, "accel")) {
            TrainStateClass.CustomAccelHashMap.put(id, speed);
        }

        if (Objects.equals(type, "railSpeed")) {
            // A negative value clears the limit: for example, railSpeed with -1 removes the
            // train's entry, while 0 stores a limit of zero.
            if (speed < 0) {
                TrainStateClass.CustomSpeedLimitHashMap.remove(id);
            } else {
                TrainStateClass.CustomSpeedLimitHashMap.put(id, speed);
            }
        }

        if (Objects.equals(type, "atcSpeed")) {
            if (speed < 0) {
                TrainStateClass.CustomATCLimitHashMap.remove(id);
            } else {
                TrainStateClass.CustomATCLimitHashMap.put(id, speed);
            }
        }
    }

    private static void handlePacketRequest(MinecraftServer server, class_3222 player, String type, String requestType, long id) {
        RequestProcess.type = type;
        RequestProcess.requestType = requestType;
        RequestProcess.id = id;
        RequestProcess.update = true;

        if (requestType.equals("getBlockDistance")) {
            // A train with no entry gets -1 in the response.
            SharedDataSenderServer.sendResponseInteger(player, "getBlockDistance", id, TrainStateClass.nextStoppingIndexHashMap.getOrDefault(id, -1));
        }

        if (requestType.equals("getNextPlatformIndex")) {
            SharedDataSenderServer.sendResponseInteger(player, "getNextPlatformIndex", id, TrainStateClass.nextPlatformIndexHashMap.getOrDefault(id, -1));
        }

        if (requestType.equals("allTrainPositions")) {
            SharedDataSenderServer.writeLongLongIntMap(player, "allTrainPositions", id, TrainStateClass.trainPositionsSiding);
        }

        if (requestType.equals("Untangling")) {
            // Clears the train's pairing state and coupling mode, then replies 1 to confirm.
            TrainStateClass.trainPairState.remove(id);
            TrainStateClass.trainPairData.remove(id);
            TrainStateClass.couplingMode.remove(id);
            SharedDataSenderServer.sendResponseInteger(player, "Untangling", id, 1);
        }

        if (requestType.equals("requestTrainPairData")) {
            SharedDataSenderServer.writeLongLongMap(player, "requestTrainPairData", id, TrainStateClass.trainPairData);
        }
    }
}
