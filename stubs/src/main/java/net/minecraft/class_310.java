// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): MinecraftClient, with its task queue.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;

public class class_310 {
    private static class_310 instance;
    public class_746 field_1724;
    public final class_312 field_1729 = new class_312();
    private final class_3300 resourceManager = new class_3300();
    private final MinecraftServer server;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(MinecraftServer server, class_746 player) {
        this.server = server;
        field_1724 = player;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public class_3300 method_1478() { return resourceManager; }

    /** The integrated server of this single-player game. */
    public MinecraftServer method_1576() { return server; }

    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks; the game calls it on its thread each client tick. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
