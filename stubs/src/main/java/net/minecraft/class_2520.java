// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): NbtElement, the base of the NBT tags.
package net.minecraft;

public interface class_2520 {
}
