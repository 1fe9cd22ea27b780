/*
 * Decodes packets sent to the client on two channels and stores their contents in the static maps
 * of TrainStateClass, ResponseProcess and ATCStateManager. register must be called to attach both
 * receivers. Each receiver reads fields from the buffer in exactly the order the sender wrote
 * them, because the format carries no field names. On the shared_data_from_server channel, a
 * leading type string chooses between a simple id-and-float update, passed to handlePacket, and a
 * typed response, passed to handlePacketRequest; both run through client.execute. The broadcast
 * channel writes route and train data directly inside its receiver.
 */
package nest.addon.mtrante.patch;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nest.addon.mtrante.atc.ATCStateManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public class SharedDataReceiverClient {
    public static final class_2960 CHANNEL_ID = new class_2960("nest-mtrante-patch", "shared_data_from_server");

    public static void register() {

        // Every value is read from buf before client.execute is called, so the scheduled task
        // works only from local values and never touches the buffer.
        ClientPlayNetworking.registerGlobalReceiver(CHANNEL_ID, (client, handler, buf, responseSender) -> {
            // サーバーから受け取ったデータ（buf）を処理
            String type = buf.method_19772();
            // Any type other than "Response" is read as a long id followed by a float, and
            // handlePacket makes no change for types it does not know.
            if(!Objects.equals(type, "Response")) {
                long id = buf.readLong();
                float speed = buf.readFloat();
                client.execute(() -> {
                    handlePacket(type, id, speed);
                });
            }else{
                // After the type comes the data-type name, then the response type, the id, and a
                // payload whose encoding the data-type name selects. An unknown data-type name
                // leaves data null and reads no payload.
                String dataType = buf.method_19772();
                String responseType = buf.method_19772();
                long id = buf.readLong();
                Object data = null;
                if(Objects.equals(dataType, "String")){
                   data = buf.method_19772();
                }else if(Objects.equals(dataType, "Long")){
                   data = buf.readLong();
                }else if(Objects.equals(dataType, "Integer")){
                   data = buf.readInt();
                }else if(Objects.equals(dataType, "LongLongIntMap")){
                    data = readLongLongIntMap(buf);
                }else if(Objects.equals(dataType, "Boolean")){
                    data = buf.readBoolean();
                }else if(Objects.equals(dataType, "LongLongMap")){
                    data = readLongLongMap(buf);
                }
                // An effectively final copy is needed because the lambda cannot capture data,
                // which is reassigned above.
                Object finalData = data;
                client.execute(() -> {
                    handlePacketRequest(type, dataType, responseType ,id, finalData);
                });
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(new class_2960("nest-mtrante-patch", "broadcast"), (minecraftClient, clientPlayNetworkHandler, packetByteBuf, packetSender) -> {
            String type = packetByteBuf.method_19772();
            // Each branch reads its own fields, and the type strings all differ, so at most one
            // branch runs per packet.
            if(type.equals("=== START ATC LIMIT ===")) {
                String routeNumberId = packetByteBuf.method_19772();
                String bodyStart = packetByteBuf.method_19772();
                // If the body marker does not match, the route's stored map is left unchanged.
                if(bodyStart.equals("=== BODY ===")) {
                    Map<Integer, Float> map = new HashMap<>();
                    // Reads at most 128 index/value pairs, and an index of 300 ends the list
                    // before any float is read for it. For example, pairs for indexes 0 to 4
                    // followed by 300 give a map of five entries.
                    for(int i = 0; i < 128; i++){
                        int index = packetByteBuf.readInt();
                        if (index == 300) {
                            break;
                        }
                        float value = packetByteBuf.readFloat();
                        map.put(index, value);
                        System.out.println(index);
                        System.out.println(value);
                    }
                    System.out.println(routeNumberId);
                    // The route's whole map is replaced, so indexes from an earlier packet that
                    // are missing now are dropped.
                    TrainStateClass.RouteSignalATCLimitSpeedHashMap.put(routeNumberId, map);
                }
            }
            if(type.equals("=== START ACCEL ===")) {
                String routeNumberId = packetByteBuf.method_19772();
                Float value = packetByteBuf.readFloat();
                TrainStateClass.RouteAccelHashMap.put(routeNumberId, value);
            }
            if(type.equals("== ROUTE DATA ==")) {
                Long trainId = packetByteBuf.readLong();
                String routeNumberId = packetByteBuf.method_19772();
                TrainStateClass.trainsCurrentRoute.put(trainId, routeNumberId);
            }
            if(type.equals("== NEXT_STOPPING_INDEX DATA ==")) {
                Long trainId = packetByteBuf.readLong();
                Integer index = packetByteBuf.readInt();
                TrainStateClass.nextStoppingIndexHashMap.put(trainId, index);
            }
            if(type.equals("== ATC FORCE DATA ==")) {
                Long trainId = packetByteBuf.readLong();
                Float speed = packetByteBuf.readFloat();
                ATCStateManager.atcSpeedForce.put(trainId, speed);

            }
            String end = packetByteBuf.method_19772();
            if(end.equals("=== END ===")) {

            }
        });
    }

    /**
     * The float is stored under the id in the map that the type names; any type other than these
     * three changes nothing.
     */
    private static void handlePacket(String type, long id, float speed) {
        if (Objects.equals(type, "speed")) TrainStateClass.CustomSpeedHashMap.put(id, speed);
        if (Objects.equals(type, "accel")) TrainStateClass.CustomAccelHashMap.put(id, speed);
        if (Objects.equals(type, "railSpeed")) {
            // A negative speed such as -1 removes the id's limit, while zero and positive values
            // are stored.
            if(speed < 0) TrainStateClass.CustomSpeedLimitHashMap.remove(id);
            else TrainStateClass.CustomSpeedLimitHashMap.put(id, speed);
        }
    }

    /**
     * Records the latest response in the static fields of ResponseProcess and raises its update
     * flag, so those fields hold only the most recent response. allDataMap keeps one value per id
     * and response type, and some response types also update TrainStateClass.
     */
    private static void handlePacketRequest(String type, String dataType, String responseType, long id, Object data){
        ResponseProcess.type = type;
        ResponseProcess.dataType = dataType;
        ResponseProcess.responseType = responseType;
        ResponseProcess.id = id;
        ResponseProcess.data = data;
        ResponseProcess.update = true;
        // For example, id 42 with response type setCouplingMode gives the key
        // "42_setCouplingMode", and a later response with the same pair overwrites it.
        ResponseProcess.allDataMap.put(String.valueOf(id) + "_" + responseType, data);

        if(responseType.equals("setCouplingMode")){
            // The cast needs a Long payload, so any other non-null payload throws
            // ClassCastException here; a null payload stores null.
            TrainStateClass.couplingMode.put(id, (Long)data);
        }
        if(responseType.equals("Untangling")){
            TrainStateClass.trainPairState.remove(id);
            TrainStateClass.trainPairData.remove(id);
            TrainStateClass.couplingMode.remove(id);
        }
        if(responseType.equals("requestTrainPairData")){
            // Replaces the whole map with the received one, which must arrive as a LongLongMap
            // payload.
            TrainStateClass.trainPairData = (Map<Long, Long>) data;
        }
    }

    /**
     * Reads an outer count, then for each entry a long key, an inner count, and that many pairs of
     * long key and int value, in the order SharedDataSenderServer.writeLongLongIntMap writes them.
     * For example, {7={1=3}} arrives as 1, 7, 1, 1, 3. The counts pre-size the maps, and a
     * repeated key keeps its last value.
     */
    public static Map<Long, Map<Long, Integer>> readLongLongIntMap(final class_2540 packet) {
        final int outerSize = packet.method_10816();
        final Map<Long, Map<Long, Integer>> result = new HashMap<>(outerSize);

        for (int i = 0; i < outerSize; i++) {
            final long outerKey = packet.readLong();
            final int innerSize = packet.method_10816();

            final Map<Long, Integer> innerMap = new HashMap<>(innerSize);
            for (int j = 0; j < innerSize; j++) {
                final long innerKey = packet.readLong();
                final int value = packet.method_10816();
                innerMap.put(innerKey, value);
            }

            result.put(outerKey, innerMap);
        }

        return result;
    }

    /**
     * Reads a count followed by that many long key/value pairs, the layout writeLongLongMap
     * produces; a count of zero gives an empty map.
     */
    public static Map<Long, Long> readLongLongMap(class_2540 packet){
        int size = packet.method_10816();
        Map<Long, Long> map = new HashMap<>();

        for(int i = 0; i < size; i++){
            Long key = packet.readLong();
            Long value = packet.readLong();
            map.put(key, value);
        }
        return map;
    }


    /**
     * Reads a count, then for each entry a string key and three doubles, matching
     * writeStringVec3dMap.
     */
    public static Map<String, class_243> readStringVec3dMap(class_2540 buf) {
        int size = buf.method_10816();
        Map<String, class_243> map = new HashMap<>();

        for (int i = 0; i < size; i++) {
            String key = buf.method_19772();

            // Vec3d を3つの double として再構成
            class_243 value = new class_243(
                    buf.readDouble(), // x
                    buf.readDouble(), // y
                    buf.readDouble()  // z
            );
            map.put(key, value);
        }
        return map;
    }

    /**
     * Each inner value follows a ValueType that selects how it is read, mirroring writeComplexMap.
     * The switch expression must cover every ValueType constant, so adding a constant without a
     * case here fails to compile.
     */
    public static Map<Long, Map<String, Object>> readComplexMap(class_2540 buf) {
        int outerSize = buf.method_10816();
        Map<Long, Map<String, Object>> result = new HashMap<>();

        for (int i = 0; i < outerSize; i++) {
            long key = buf.readLong();
            int innerSize = buf.method_10816();
            Map<String, Object> inner = new HashMap<>();

            for (int j = 0; j < innerSize; j++) {
                String innerKey = buf.method_19772();
                ValueType type = buf.method_10818(ValueType.class);
                Object value = switch (type) {
                    case STRING -> buf.method_19772();
                    case INT -> buf.method_10816();
                    case LONG -> buf.readLong();
                    case DOUBLE -> buf.readDouble();
                    case BOOLEAN -> buf.readBoolean();
                    case VEC3D -> new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                };
                inner.put(innerKey, value);
            }
            result.put(key, inner);
        }
        return result;
    }
}
