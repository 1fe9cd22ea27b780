// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): ActionResult.
package net.minecraft;

public enum class_1269 {
    field_5812, field_5814
}
