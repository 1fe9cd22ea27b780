// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): Position.
package net.minecraft;

public interface class_2374 {
    double method_10216();

    double method_10214();

    double method_10215();
}
