// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): MathHelper.
package net.minecraft;

public class class_3532 {
    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }
}
