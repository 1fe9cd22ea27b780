// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): Mouse.
package net.minecraft;

public class class_312 {
    /** Where the game turns the wheel into a hotbar change; the stand-in has no hotbar. */
    public void onMouseScroll(long window, double horizontal, double vertical) {
    }
}
