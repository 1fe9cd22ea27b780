// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): ResourceManager. Resources are the class path's
// assets/<namespace>/<path> files, as mods ship them.
package net.minecraft;

import java.util.Optional;

public class class_3300 {
    public Optional<class_3298> method_14486(class_2960 id) {
        final String[] parts = id.toString().split(":", 2);
        return Optional.ofNullable(getClass().getClassLoader().getResource("assets/" + parts[0] + "/" + parts[1])).map(class_3298::new);
    }
}
