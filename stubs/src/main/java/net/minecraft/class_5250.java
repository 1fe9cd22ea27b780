// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): MutableText. toString shows the text and its click action.
package net.minecraft;

import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    public final String string;
    public class_2583 style = class_2583.field_24360;

    public class_5250(String string) {
        this.string = string;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public String toString() {
        final class_2558 click = style.clickEvent();
        return click == null ? string : string + " (click: " + click.action() + " " + click.value() + ")";
    }
}
