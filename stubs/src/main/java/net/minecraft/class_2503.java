// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): NbtLong.
package net.minecraft;

public record class_2503(long value) implements class_2520 {
    public static class_2503 method_23251(long value) {
        return new class_2503(value);
    }
}
