// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): ServerCommandSource, a player with an operator level.
package net.minecraft;

public class class_2168 {
    private final class_3222 player;
    private final int level;

    public class_2168(class_3222 player, int level) {
        this.player = player;
        this.level = level;
    }

    public boolean method_9259(int level) { return this.level >= level; }

    public class_243 method_9222() { return player.method_19538(); }

    public class_3222 method_44023() { return player; }

    public void method_9213(class_2561 message) { player.method_43496(class_2561.method_43470("Error: " + message)); }

    public void method_45068(class_2561 message) { player.method_43496(message); }

    public void method_9226(class_2561 message, boolean broadcastToOps) { player.method_43496(message); }
}
