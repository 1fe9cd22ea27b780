// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): ItemStack.
package net.minecraft;

public class class_1799 {
    /** The empty stack (an item without id). */
    public static final class_1799 field_8037 = new class_1799(new class_1792(new class_1792.class_1793()));

    private final class_1792 item;
    private class_2487 nbt;

    public class_1799(class_1792 item) {
        this.item = item;
    }

    public class_1792 method_7909() { return item; }

    public class_2487 method_7969() { return nbt; }

    public void method_7980(class_2487 nbt) { this.nbt = nbt; }
}
