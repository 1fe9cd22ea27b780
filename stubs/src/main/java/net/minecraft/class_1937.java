// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): World. Blocks are looked up through a function
// that the game sets (rail nodes are mtr:rail).
package net.minecraft;

import java.util.function.Function;

public class class_1937 {
    private final boolean isClient;
    private final Function<class_2338, class_2248> blocks;

    public class_1937(boolean isClient, Function<class_2338, class_2248> blocks) {
        this.isClient = isClient;
        this.blocks = blocks;
    }

    public boolean method_8608() { return isClient; }

    public class_2680 method_8320(class_2338 pos) { return new class_2680(blocks.apply(pos)); }
}
