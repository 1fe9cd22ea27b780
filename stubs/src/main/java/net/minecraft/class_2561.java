// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): Text.
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }
}
