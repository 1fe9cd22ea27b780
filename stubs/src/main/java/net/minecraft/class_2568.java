// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): HoverEvent.
package net.minecraft;

public class class_2568 {
    public final class_5247<?> action;
    public final Object contents;

    public <T> class_2568(class_5247<T> action, T contents) {
        this.action = action;
        this.contents = contents;
    }

    public static class class_5247<T> {
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
    }
}
