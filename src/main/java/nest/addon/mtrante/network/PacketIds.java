/*
 * Holds the channel identifier on which clients send notch packets.
 */
package nest.addon.mtrante.network;

import net.minecraft.class_2960;

public class PacketIds {
    public static final class_2960 NOTCH = new class_2960("nest-mtrante-patch", "notch");
}
