// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): NbtCompound.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2487 implements class_2520 {
    public final Map<String, class_2520> entries = new LinkedHashMap<>();

    public void method_10566(String key, class_2520 element) { entries.put(key, element); }

    public void method_10544(String key, long value) { entries.put(key, class_2503.method_23251(value)); }

    public boolean method_10545(String key) { return entries.containsKey(key); }

    /** The compound under key, or a new empty one. */
    public class_2487 method_10562(String key) { return entries.get(key) instanceof class_2487 compound ? compound : new class_2487(); }

    /** The long under key, or 0. */
    public long method_10537(String key) { return entries.get(key) instanceof class_2503 nbtLong ? nbtLong.value() : 0; }
}
