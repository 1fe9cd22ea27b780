// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): ClientPlayerEntity.
package net.minecraft;

public class class_746 extends class_1657 {
    public class_746(class_243 pos) {
        super(pos);
    }
}
