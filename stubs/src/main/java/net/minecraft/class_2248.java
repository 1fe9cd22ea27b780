// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): Block.
package net.minecraft;

public class class_2248 {
}
