// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): PlayerEntity, with position, look, hand and chat.
package net.minecraft;

import java.util.function.Consumer;

public class class_1657 {
    public class_243 pos;
    public float yaw, pitch;
    public boolean sneaking;
    public class_1799 mainHand = class_1799.field_8037;
    /** Where chat lines for this player go (the game prints them). */
    public Consumer<class_2561> chat = text -> {};

    public class_1657(class_243 pos) {
        this.pos = pos;
    }

    public class_243 method_19538() { return pos; }

    public float method_36454() { return yaw; }

    public float method_36455() { return pitch; }

    public boolean method_5715() { return sneaking; }

    public class_1799 method_6047() { return mainHand; }

    public void method_43496(class_2561 message) { chat.accept(message); }

    /** Gives the stack to the player; it goes into the main hand. */
    public boolean method_7270(class_1799 stack) {
        mainHand = stack;
        return true;
    }
}
