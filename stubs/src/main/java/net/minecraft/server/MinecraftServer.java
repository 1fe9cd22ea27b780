// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): MinecraftServer, with its task queue and its one player.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_3222;

public class MinecraftServer {
    public class_3222 player;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the tasks queued before this call; the game calls it at the start of each tick. */
    public void runTasks() {
        for (int count = tasks.size(); count > 0; count--) tasks.poll().run();
    }
}
