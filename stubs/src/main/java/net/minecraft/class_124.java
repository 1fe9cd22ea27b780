// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): Formatting.
package net.minecraft;

public enum class_124 {
    field_1075
}
