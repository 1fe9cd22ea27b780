// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): ServerPlayNetworkHandler (nothing of it is used).
package net.minecraft;

public class class_3244 {
}
