// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): NbtList.
package net.minecraft;

import java.util.ArrayList;

public class class_2499 extends ArrayList<class_2520> implements class_2520 {
}
