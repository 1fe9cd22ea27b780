// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): ServerPlayerEntity.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    private final class_1937 world;

    public class_3222(MinecraftServer server, class_1937 world, class_243 pos) {
        super(pos);
        field_13995 = server;
        this.world = world;
    }

    public class_1937 method_14220() { return world; }
}
