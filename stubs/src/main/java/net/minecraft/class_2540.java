// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): PacketByteBuf, a view of a netty buffer
// with the game's string, var-int, enum and NBT codecs.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

import java.nio.charset.StandardCharsets;

@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
    public class_2540(ByteBuf buf) {
        super(buf);
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            final byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public class_2540 method_10814(String string) {
        final byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String method_19772() {
        final byte[] bytes = new byte[method_10816()];
        readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public class_2540 method_10817(Enum<?> value) { return method_10804(value.ordinal()); }

    public <T extends Enum<T>> T method_10818(Class<T> type) { return type.getEnumConstants()[method_10816()]; }

    /** Writes a compound of longs, lists and compounds (the tags the mod sends). */
    public class_2540 method_10794(class_2487 compound) {
        writeTag(compound);
        return this;
    }

    /**
     * Every count here, including a compound's entry count, is written as a var-int, and keys are
     * written as var-int-length strings. The game's NBT encoding differs: it gives a list one
     * element type and an int length, writes a name with a short length, and ends a compound with
     * an end tag.
     */
    private void writeTag(class_2520 tag) {
        if (tag instanceof class_2503 nbtLong) {
            writeByte(4);
            writeLong(nbtLong.value());
        } else if (tag instanceof class_2499 list) {
            writeByte(9);
            method_10804(list.size());
            list.forEach(this::writeTag);
        } else if (tag instanceof class_2487 compound) {
            writeByte(10);
            method_10804(compound.entries.size());
            compound.entries.forEach((key, value) -> {
                method_10814(key);
                writeTag(value);
            });
        } else {
            throw new IllegalArgumentException("Unsupported tag " + tag);
        }
    }
}
