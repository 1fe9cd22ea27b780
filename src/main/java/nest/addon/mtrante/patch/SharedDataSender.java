/*
 * Builds and sends client-to-server packets: id-and-float updates and typed requests on
 * shared_data_from_client, and notch values on PacketIds.NOTCH. Each method fills a fresh buffer
 * in a fixed field order that the server has to read back in the same order.
 */
package nest.addon.mtrante.patch;

import io.netty.buffer.Unpooled;

import nest.addon.mtrante.network.PacketIds;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public class SharedDataSender {
    public static final class_2960 CHANNEL_ID = new class_2960("nest-mtrante-patch", "shared_data_from_client");

    public static void send(String type, long id, float speed) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(type);
        buf.writeLong(id);
        buf.writeFloat(speed);
        ClientPlayNetworking.send(CHANNEL_ID, buf);
    }

    /**
     * Unlike the other packets this one starts with no type string, so the channel alone tells it
     * apart; the fields are train id, sequence, then notch.
     */
    public static void sendNotch(long trainId, long sequence, int notch){
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeLong(trainId);
        buf.writeLong(sequence);
        buf.writeInt(notch);
        ClientPlayNetworking.send(PacketIds.NOTCH, buf);
    }

    public static void sendRequest(String requestType, long trainId){
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814("Request");
        buf.method_10814(requestType);
        buf.writeLong(trainId);
        buf.method_10814("==NO BODY==");
        ClientPlayNetworking.send(CHANNEL_ID, buf);
    }

    /**
     * After the "==BODY==" marker come the body's type name and value, chosen by its exact runtime
     * class. Only String, Long and Boolean add anything, so an Integer body, for example, ends the
     * packet at the marker. A null body throws NullPointerException at getClass.
     */
    public static void sendRequest(String requestType, long trainId ,Object body){
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814("Request");
        buf.method_10814(requestType);
        buf.writeLong(trainId);
        buf.method_10814("==BODY==");
        String objectName = body.getClass().getName();
        if(objectName.equals(String.class.getName())){
            buf.method_10814("String");
            buf.method_10814((String) body);
        }else if(objectName.equals(Long.class.getName())){
            buf.method_10814("Long");
            buf.writeLong((Long) body);
        }else if(objectName.equals(Boolean.class.getName())){
            buf.method_10814("Boolean");
            buf.writeBoolean((Boolean) body);
        }

        ClientPlayNetworking.send(CHANNEL_ID, buf);
    }
}
