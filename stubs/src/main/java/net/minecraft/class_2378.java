// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): Registry, mapping ids to entries both ways.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2378<T> {
    public static final class_2378<class_2248> field_11146 = new class_2378<>();
    public static final class_2378<class_1792> field_11142 = new class_2378<>();

    private final Map<class_2960, T> entries = new HashMap<>();
    private final Map<T, class_2960> ids = new HashMap<>();

    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        registry.entries.put(id, entry);
        registry.ids.put(entry, id);
        return entry;
    }

    /** The entry's id, or null for an unregistered one. */
    public class_2960 method_10221(T entry) { return ids.get(entry); }

    /** The entry under id, or null. */
    public T method_10223(class_2960 id) { return entries.get(id); }
}
