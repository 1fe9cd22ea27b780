/*
 * Builds server-to-client packets on shared_data_from_server, each sent to one player. Most
 * response methods share a header of "Response", a data-type name, a response type and a train id.
 * The data-type name decides how the receiving side reads the payload, so these strings must match
 * the names that side compares against. The map writers put a count before each group of entries,
 * so a reader has to walk the same nested order. writeStringVec3dMap and writeComplexMap write no
 * header and begin with the count.
 */
package nest.addon.mtrante.patch;

import io.netty.buffer.Unpooled;

import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2503;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public class SharedDataSenderServer {
    public static final class_2960 CHANNEL_ID = new class_2960("nest-mtrante-patch", "shared_data_from_server");

    /**
     * After the type, id and float, a compound tag is appended that holds every id in
     * emergencyDepotList.emergencyFlagIsTRUETrainIDs as a list of long tags under the key
     * "emergencyFlagIsTRUEDepotIDs".
     */
    public static void send(class_3222 player, String type, long id, float speed) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(type);
        buf.writeLong(id);
        buf.writeFloat(speed);

        class_2487 tag = new class_2487();
        class_2499 emergencyTrainIds = new class_2499();
        for(long l:emergencyDepotList.emergencyFlagIsTRUETrainIDs){
            emergencyTrainIds.add(class_2503.method_23251(l));
        }
        tag.method_10566("emergencyFlagIsTRUEDepotIDs", emergencyTrainIds);
        buf.method_10794(tag);

        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

    /**
     * Writes "String Response", "String", the id, then the string itself.
     */
    public static void sendResponseString(class_3222 player, long id, String data){
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814("String Response");
        buf.method_10814("String");
        buf.writeLong(id);
        buf.method_10814(data);
        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

    /**
     * Response layout: "Response", data type, response type, train id, payload; the client reads the
     * data type before the response type.
     */
    public static void sendResponseLong(class_3222 player, String responseType, long trainId, long data){
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814("Response");
        buf.method_10814("Long");
        buf.method_10814(responseType);
        buf.writeLong(trainId);
        buf.writeLong(data);
        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

    /**
     * Uses the same header as sendResponseLong with data type "Integer", and the payload is read
     * back as a plain int.
     */
    public static void sendResponseInteger(class_3222 player, String responseType, long trainId, int data){
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814("Response");
        buf.method_10814("Integer");
        buf.method_10814(responseType);
        buf.writeLong(trainId);
        buf.writeInt(data);
        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

    /**
     * In this variant the payload is one boolean after the train id.
     */
    public static void sendResponseBoolean(class_3222 player, String responseType, long trainId, boolean data){
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814("Response");
        buf.method_10814("Boolean");
        buf.method_10814(responseType);
        buf.writeLong(trainId);
        buf.writeBoolean(data);
        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

    /**
     * After the header it writes the outer count, then each train key with its inner count and
     * pairs. Inner values go through method_10804, the same call used for the counts, and are read
     * back with method_10816. For example, {7={1=3}} produces 1, 7, 1, 1, 3, and an empty map
     * writes only a zero count.
     */
    public static void writeLongLongIntMap(class_3222 player, String responseType, long trainId, Map<Long, Map<Long, Integer>> map) {
        final class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814("Response");
        buf.method_10814("LongLongIntMap");
        buf.method_10814(responseType);
        buf.writeLong(trainId);
        buf.method_10804(map.size());

        for (Map.Entry<Long, Map<Long, Integer>> outerEntry : map.entrySet()) {
            buf.writeLong(outerEntry.getKey());
            final Map<Long, Integer> innerMap = outerEntry.getValue();
            buf.method_10804(innerMap.size());

            for (Map.Entry<Long, Integer> innerEntry : innerMap.entrySet()) {
                buf.writeLong(innerEntry.getKey());
                buf.method_10804(innerEntry.getValue());
            }
        }

        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

    /**
     * The count comes before the pairs so the reader knows how many long key/value pairs follow.
     * When such a response has type requestTrainPairData, it replaces the client's whole
     * trainPairData map.
     */
    public static void writeLongLongMap(class_3222 player, String responseType, long trainId, Map<Long, Long> map){
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814("Response");
        buf.method_10814("LongLongMap");
        buf.method_10814(responseType);
        buf.writeLong(trainId);

        buf.method_10804(map.size());
        for (Map.Entry<Long, Long> e : map.entrySet()) {
            buf.writeLong(e.getKey());
            buf.writeLong(e.getValue());
        }
        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }


    public static void writeStringVec3dMap(class_3222 player, Map<String, class_243> map) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10804(map.size());
        for (Map.Entry<String, class_243> e : map.entrySet()) {
            buf.method_10814(e.getKey());

            // Vec3d を3つの double で保存
            class_243 v = e.getValue();
            // Written in the same three-double order that readStringVec3dMap uses to rebuild the
            // vector.
            buf.writeDouble(v.field_1352);
            buf.writeDouble(v.field_1351);
            buf.writeDouble(v.field_1350);
        }

        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

    // 書き込み
    public static void writeComplexMap(class_3222 player, Map<Long, Map<String, Object>> map) {
        // Each value is written as a ValueType tag followed by its data. Every handled branch
        // continues to the next entry, so only an unsupported class reaches the throw.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10804(map.size());
        for (Map.Entry<Long, Map<String, Object>> outer : map.entrySet()) {
            buf.writeLong(outer.getKey());
            Map<String, Object> inner = outer.getValue();
            buf.method_10804(inner.size());
            for (Map.Entry<String, Object> e : inner.entrySet()) {
                buf.method_10814(e.getKey());

                Object v = e.getValue();
                if (v instanceof String s) {
                    buf.method_10817(ValueType.STRING);
                    buf.method_10814(s);
                    continue;
                }
                if (v instanceof Integer i) {
                    buf.method_10817(ValueType.INT);
                    buf.method_10804(i);
                    continue;
                }
                if (v instanceof Long l) {
                    buf.method_10817(ValueType.LONG);
                    buf.writeLong(l);
                    continue;
                }
                if (v instanceof Double d) {
                    buf.method_10817(ValueType.DOUBLE);
                    buf.writeDouble(d);
                    continue;
                }
                if (v instanceof Boolean b) {
                    buf.method_10817(ValueType.BOOLEAN);
                    buf.writeBoolean(b);
                    continue;
                }
                if (v instanceof class_243 vec) {
                    buf.method_10817(ValueType.VEC3D);
                    buf.writeDouble(vec.field_1352);
                    buf.writeDouble(vec.field_1351);
                    buf.writeDouble(vec.field_1350);
                    continue;
                }
                // Throwing here stops the method before the send, so nothing partial reaches the
                // player. A null value also ends here, with a NullPointerException at
                // v.getClass().
                throw new IllegalArgumentException("Unsupported type: " + v.getClass());
            }
        }
        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

}
