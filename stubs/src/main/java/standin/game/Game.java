// Stand-in for the game itself (Minecraft in single-player, not served by any registry here): one
// process holds the integrated server and the client with one player; one thread ticks 20 times a
// second. Each console line runs on that thread as the player would do it.
package standin.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fabric.cn.zbx1425.mtrsteamloco.render.scripting.ScriptResourceUtil;
import fabric.cn.zbx1425.mtrsteamloco.render.scripting.train.TrainWrapper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mtr.client.ClientData;
import mtr.data.RailwayData;
import mtr.data.TrainClient;
import mtr.servlet.Webserver;
import mtr.sound.bve.BveTrainSound;
import mtr.sound.bve.MotorData5;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Undefined;

import standin.host.MixinHost;

public class Game {
    public static final class_2248 RAIL = class_2378.method_10230(class_2378.field_11146, new class_2960("mtr", "rail"), new class_2248());
    public static final class_2248 AIR = class_2378.method_10230(class_2378.field_11146, new class_2960("minecraft", "air"), new class_2248());

    public final MinecraftServer server = new MinecraftServer();
    public final class_1937 serverWorld, clientWorld;
    public final RailwayData railwayData;
    public final class_3222 player;
    public final class_310 client;
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    /**
     * Both server and client work run on this one thread, unlike the game, where the integrated
     * server ticks on a thread of its own.
     */
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "Game thread"));
    private BveTrainSound sound;
    private List<String> captured;
    private volatile long ticks;

    static {
        class_2378.method_10230(class_2378.field_11142, new class_2960("mtr", "driver_key"), new class_1792(new class_1792.class_1793().method_7889(1)));
    }

    /** Loads the world, starts the mods as the loader does, the web server and the ticking thread. */
    public Game(Path worldFile) throws Exception {
        // Applies every mixin now; Mixin prints any problem to stderr as it happens.
        MixinHost.audit();
        // Every block is air except rail nodes, which read as the mod's rail block, unlike a game
        // world with its own terrain.
        serverWorld = new class_1937(false, this::blockAt);
        clientWorld = new class_1937(true, this::blockAt);
        railwayData = new RailwayData(serverWorld);
        final WorldFile world = WorldFile.load(worldFile, railwayData);
        player = new class_3222(server, serverWorld, world.playerPosition());
        player.chat = text -> print(text.toString());
        server.player = player;
        client = new class_310(server, new class_746(player.pos));

        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        // Both registry access and environment are passed as null, unlike the game, which passes
        // its registry access and the integrated or dedicated environment.
        CommandRegistrationCallback.EVENT.listeners().forEach(callback -> callback.register(dispatcher, null, null));

        Webserver.getWorlds = () -> List.of(serverWorld);
        Webserver.init();
        Webserver.start();

        railwayData.trains.forEach(train -> ClientData.TRAINS.add(new TrainClient(train, railwayData.dataCache.depotIdMap.get(world.depotOf(train)).routeIds)));
        openSound();
        thread.scheduleAtFixedRate(this::tick, 0, 50, TimeUnit.MILLISECONDS);
    }

    /** Opens the sound device as the game's sound engine does (OpenAL, distance model per source). */
    private void openSound() {
        final long device = ALC10.alcOpenDevice((CharSequence) null);
        if (device == 0) {
            System.err.println("No sound device (set ALSOFT_DRIVERS=null on a machine without one)");
            return;
        }
        ALC10.alcMakeContextCurrent(ALC10.alcCreateContext(device, (int[]) null));
        AL.createCapabilities(ALC.createCapabilities(device));
        AL10.alEnable(0x200);
        for (TrainClient train : ClientData.TRAINS) {
            if (train.ridden) {
                final TreeMap<Float, Float> volume = new TreeMap<>(Map.of(0F, 0.2F, 10F, 0.8F, 30F, 1F));
                final TreeMap<Float, Float> pitch = new TreeMap<>(Map.of(0F, 0.5F, 30F, 1.5F));
                sound = new BveTrainSound(train, new MotorData5(new MotorData5.FloatSplines(List.of(volume)), new MotorData5.FloatSplines(List.of(pitch))));
            }
        }
    }

    private class_2248 blockAt(class_2338 pos) {
        return railwayData.isRailNode(pos) ? RAIL : AIR;
    }

    private void tick() {
        try {
            server.runTasks();
            railwayData.simulateTrains();
            ServerTickEvents.END_SERVER_TICK.listeners().forEach(listener -> listener.onEndTick(server));
            syncClientPlayer();
            client.runTasks();
            ClientData.TRAINS.forEach(train -> train.simulateTrain(clientWorld, 1, null, null, null));
            if (sound != null) sound.playNearestCar(clientWorld, null, 0);
            ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        ticks++;
    }

    /** The client's player stands where the server's does, with the same item in hand. */
    private void syncClientPlayer() {
        // The client player copies the server player's position and held item directly, whereas in
        // the game it is a separate entity kept in step over the network.
        client.field_1724.pos = player.pos;
        client.field_1724.mainHand = player.mainHand;
    }

    /** Runs one console line on the game thread and answers the lines it printed. */
    public List<String> run(String line) throws Exception {
        return thread.submit(() -> {
            captured = new ArrayList<>();
            syncClientPlayer();
            try {
                runLine(line.trim());
                return captured;
            } finally {
                captured = null;
            }
        }).get();
    }

    /** Runs code on the game thread, as the game's own code runs, and answers its result. */
    public <T> T call(Callable<T> code) throws Exception {
        return thread.submit(code).get();
    }

    /** Waits until that many more ticks have run. */
    public void waitTicks(int ticks) throws Exception {
        final long target = this.ticks + ticks;
        while (this.ticks < target) Thread.sleep(5);
    }

    private void print(String line) {
        System.out.println(line);
        if (captured != null) captured.add(line);
    }

    private void runLine(String line) {
        final String word = line.split("\\s+", 2)[0];
        final String rest = line.substring(word.length()).trim();
        try {
            if (line.startsWith("/")) {
                dispatcher.execute(line.substring(1), new class_2168(player, 4));
            } else if (word.equals("use")) {
                final String[] xyz = rest.split("\\s+");
                final class_1799 stack = player.method_6047();
                print("use: " + stack.method_7909().method_7884(new class_1838(serverWorld, player, stack, new class_2338(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])))));
            } else if (word.equals("hold")) {
                final class_1792 item = class_2378.field_11142.method_10223(new class_2960(rest));
                if (item == null) print("Unknown item " + rest);
                else player.method_7270(new class_1799(item));
            } else if (word.equals("scroll")) {
                client.field_1729.onMouseScroll(0, 0, Double.parseDouble(rest));
            } else if (word.equals("script")) {
                runScript(rest);
            } else {
                print("Console words: /<command>, use X Y Z, hold <item id>, scroll <amount>, script <js>");
            }
        } catch (CommandSyntaxException | RuntimeException e) {
            print(e.getMessage());
        }
    }

    /** Runs train-script code with train bound to the ridden train's wrapper (or the first train's). */
    private void runScript(String code) {
        final TrainClient train = ClientData.TRAINS.stream().filter(trainClient -> trainClient.ridden).findFirst().orElse(ClientData.TRAINS.iterator().next());
        final Context context = Context.enter();
        try {
            final ImporterTopLevel scope = new ImporterTopLevel(context);
            scope.put("train", scope, Context.javaToJS(new TrainWrapper(train), scope));
            final Object result = ScriptResourceUtil.executeScript(context, scope, new class_2960("standin", "console"), code);
            if (!(result instanceof Undefined)) print(Context.toString(result));
        } finally {
            Context.exit();
        }
    }
}
