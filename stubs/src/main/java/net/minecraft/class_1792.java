// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): Item.
package net.minecraft;

public class class_1792 {
    public final int maxCount;

    public class_1792(class_1793 settings) {
        maxCount = settings.maxCount;
    }

    /** Using the item on a block; a plain item passes. */
    public class_1269 method_7884(class_1838 context) {
        return class_1269.field_5814;
    }

    public static class class_1793 {
        private int maxCount = 64;

        public class_1793 method_7889(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }
    }
}
