/*
 * Drives the train scripting interface end to end. Script calls made through a TrainWrapper on the
 * client reach the server's TrainStateClass maps, requests come back through getServerResponse,
 * listed server scripts run on the server, coupling pairs and parts trains, and server broadcasts
 * land in the client maps. Trains here are made by train on one stone rail with ids 950 to 959 and
 * stepped on the server by tick, while run executes code on the game thread and then waits the
 * ticks a round trip needs. After each test forget removes those ids from every TrainStateClass
 * map, ResponseProcess.allDataMap and the ATC force map, and drops the hbRoute entries.
 */
package nest.addon.mtrante.patch;

import static nest.addon.mtrante.patch.TrainStateClass.*;
import static org.junit.jupiter.api.Assertions.*;

import fabric.cn.zbx1425.mtrsteamloco.render.scripting.train.TrainWrapper;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import mtr.client.ClientData;
import mtr.data.Depot;
import mtr.data.Rail;
import mtr.data.RailType;
import mtr.data.Train;
import mtr.path.PathData;

import nest.addon.mtrante.TestGame;
import nest.addon.mtrante.atc.ATCStateManager;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import standin.game.Game;

/** Train script calls, requests, server scripts, coupling and broadcasts, client to server and back. */
class TrainScriptingTest {
    final Game game = TestGame.get();
    final Depot none = new Depot(0);

    TrainScriptingTest() throws Exception {
    }

    /** An auto train of ours with acceleration 0 on one stone rail at z (far from the world's), head at 50. */
    static Train train(long id, int z, float accel) {
        final class_2338 a = new class_2338(0, 64, z), b = new class_2338(100, 64, z);
        // One rail, so the distance list holds the single value 100, the rail's length along x.
        return new Train(id, 0, 1, 20, List.of(new PathData(new Rail(a, b, RailType.STONE), 0, 0, a, b, 0)), List.of(100.0), accel, false, 50);
    }

    static TrainWrapperExtension script() {
        // Wraps the first train in ClientData.TRAINS, so at least one client train must exist; the
        // cast through Object reaches the interface the mixin adds to TrainWrapper.
        return (TrainWrapperExtension) (Object) new TrainWrapper(ClientData.TRAINS.iterator().next());
    }

    void tick(Train... trains) throws Exception {
        // The trains are stepped in the given order within one call on the game thread.
        game.call(() -> { for (Train train : trains) train.simulateTrain(game.serverWorld, 1, none); return null; });
    }

    void run(Runnable code, int ticks) throws Exception {
        // The test thread waits after the code so that packets it sends are handled before the
        // caller checks.
        game.call(() -> { code.run(); return null; });
        game.waitTicks(ticks);
    }

    @AfterEach
    void forget() throws Exception {
        game.call(() -> {
            // Every public TrainStateClass field is treated as a Map; the id is removed as a key
            // and as the prefix of string keys such as 951_x.
            for (long id = 950; id < 960; id++) {
                final long trainId = id;
                for (Field field : TrainStateClass.class.getFields()) {
                    final Map<?, ?> map = (Map<?, ?>) field.get(null);
                    map.remove(trainId);
                    map.keySet().removeIf(key -> key.toString().startsWith(trainId + "_"));
                }
                ResponseProcess.allDataMap.keySet().removeIf(key -> key.startsWith(trainId + "_"));
                ATCStateManager.atcSpeedForce.remove(trainId);
            }
            RouteAccelHashMap.remove("hbRoute");
            RouteSignalATCLimitSpeedHashMap.remove("hbRoute");
            return null;
        });
    }

    @Test
    @DisplayName("setSpeed/setAcceleration/setRailSpeed and atcSpeed stored, echoed, applied once")
    void scriptCalls() throws Exception {
        final Train train = train(951, -4000, 0.01F);
        final float[] stored = new float[3];
        run(() -> {
            script().setSpeed(951, 0.3F);
            script().setAcceleration(951, 0.002F);
            script().setRailSpeed(951, 0.2F);
            // Taken off the server's maps right after it stores them: the client's echo puts them back.
            game.server.execute(() -> {
                stored[0] = CustomSpeedHashMap.remove(951L);
                stored[1] = CustomAccelHashMap.remove(951L);
                stored[2] = CustomSpeedLimitHashMap.remove(951L);
            });
        }, 2);
        assertEquals(List.of(0.3F, 0.002F, 0.2F), List.of(stored[0], stored[1], stored[2]));
        assertEquals(List.of(0.3F, 0.002F, 0.2F), game.call(() -> List.of(CustomSpeedHashMap.get(951L), CustomAccelHashMap.get(951L), CustomSpeedLimitHashMap.get(951L))));
        // The client's copy of the train ticking first leaves them to the server's.
        game.call(() -> { train(951, -4000, 0.01F).simulateTrain(game.clientWorld, 1, none); return null; });
        tick(train);
        // The first server tick takes the custom speed 0.3; the next brings it to 0.298, which is
        // 0.3 less the custom acceleration 0.002.
        assertEquals(0.3F, train.getSpeed());
        tick(train);
        assertEquals(0.298F, train.getSpeed(), 1e-6);
        assertEquals(0.2F, game.call(() -> train.getRailSpeed(0)));
        // A rail speed of -1 clears the custom limit, so the rail type's maximum applies again.
        game.run("script train.setRailSpeed(951, -1)");
        // The atcSpeed value lands in CustomATCLimitHashMap without changing getRailSpeed; sending
        // -1 removes the entry.
        run(() -> SharedDataSender.send("atcSpeed", 951, 0.4F), 2);
        assertEquals(RailType.STONE.maxBlocksPerTick, game.call(() -> train.getRailSpeed(0)));
        assertEquals(0.4F, game.call(() -> CustomATCLimitHashMap.get(951L)));
        run(() -> SharedDataSender.send("atcSpeed", 951, -1), 2);
        assertFalse(game.call(() -> CustomATCLimitHashMap.containsKey(951L)));
    }

    @Test
    @DisplayName("getBlockDistance and sendRequestToServer answers come back through getServerResponse")
    void requests() throws Exception {
        final TrainWrapperExtension script = script();
        final Map<Long, Integer> railIndices = new HashMap<>();
        run(() -> {
            nextStoppingIndexHashMap.put(952L, 7);
            nextPlatformIndexHashMap.put(952L, 3);
            // The world's trains (siding 1000) as the server answers on its next tick, before they move.
            game.railwayData.trains.forEach(train -> railIndices.put(train.id, train.getIndex(0, train.spacing, true)));
            // Pairing 952 with 953 gives requestTrainPairData an entry to answer with.
            trainPairData.put(952L, 953L);
            script.getBlockDistance(952);
            script.sendRequestToServer(952, "getNextPlatformIndex");
            script.sendRequestToServer(952, "allTrainPositions");
            script.sendRequestToServer(952, "requestTrainPairData");
            script.sendRequestToServer(952, "setRouteIdToServer", 100L);
        }, 3);
        game.call(() -> {
            assertEquals(7, script.getServerResponse(952, "getBlockDistance"));
            assertEquals(3, script.getServerResponse(952, "getNextPlatformIndex"));
            // The allTrainPositions answer is keyed by siding, here 1000, and inside that by train
            // id.
            assertEquals(railIndices, ((Map<?, ?>) script.getServerResponse(952, "allTrainPositions")).get(1000L));
            assertEquals(953L, ((Map<?, ?>) script.getServerResponse(952, "requestTrainPairData")).get(952L));
            // setRouteIdToServer is checked by the route id it stores.
            assertEquals(100L, routeIdSave.get(952L));
            return null;
        });
    }

    @Test
    @DisplayName("a listed server script runs once on the server with ServerNetwork in scope, also after one that throws")
    void serverScript() throws Exception {
        // The script counts its runs in the hb.runs property and registers a receiver on hb:probe
        // that stores the int it gets in hb.got.
        final String code = "java.lang.System.setProperty('hb.runs', String(Number(java.lang.System.getProperty('hb.runs', '0')) + 1));"
                + " ServerNetwork.register(function (s, p, h, buf, r) { java.lang.System.setProperty('hb.got', String(buf.readInt())); }, new net.minecraft.class_2960('hb', 'probe'));";
        // The failing script counts in hb.fails and then throws by reading a field of null.
        final String failing = "java.lang.System.setProperty('hb.fails', String(Number(java.lang.System.getProperty('hb.fails', '0')) + 1)); null.x;";
        final class_2960 probe = new class_2960("hb", "probe");
        try {
            serverScripts(true, code, failing);
            // The failing script runs first, so a throw must not stop the next script.
            run(() -> { script().runServerScript(952, failing); script().runServerScript(953, code); }, 4);
            run(() -> ClientPlayNetworking.send(probe, new class_2540(Unpooled.buffer().writeInt(42))), 1);
            // Each count is 1: every listed script ran once and no more.
            assertEquals("1", System.getProperty("hb.fails"));
            assertEquals("1", System.getProperty("hb.runs"));
            assertEquals("42", System.getProperty("hb.got"));
        } finally {
            serverScripts(false);
            ServerPlayNetworking.unregisterGlobalReceiver(probe);
            System.clearProperty("hb.fails");
            System.clearProperty("hb.runs");
            System.clearProperty("hb.got");
        }
    }

    @Test
    @DisplayName("server scripts: refused with the switch off, and for a script no file in serverScripts/ has")
    void serverScriptRefused() throws Exception {
        final String code = "java.lang.System.setProperty('hb.refused', 'ran')";
        try {
            // First the code is listed but the switch is off; then the switch is on but the
            // request differs from the file by one character, so neither runs.
            serverScripts(false, code);
            run(() -> script().runServerScript(953, code), 4);
            serverScripts(true, code);
            run(() -> script().runServerScript(953, code + ";"), 4);
            assertNull(System.getProperty("hb.refused"));
        } finally {
            serverScripts(false);
            System.clearProperty("hb.refused");
        }
    }

    /** Sets the config switch and the files of serverScripts/ (at most two), then lets the hash list refresh. */
    void serverScripts(boolean on, String... codes) throws Exception {
        final Path folder = Files.createDirectories(Path.of("serverScripts"));
        // Both possible files are deleted before writing, so a script from an earlier call does
        // not stay listed.
        for (int i = 0; i < 2; i++) Files.deleteIfExists(folder.resolve("hb" + i + ".js"));
        for (int i = 0; i < codes.length; i++) Files.writeString(folder.resolve("hb" + i + ".js"), codes[i]);
        game.call(() -> MTRANTENESTPatch.config.serverScriptingStatus = on);
        game.waitTicks(2);
    }

    @Test
    @DisplayName("setLinkingMode pairs a mode-2 train with a near one, getLinkingMode reads 0, Unlinking parts them")
    void coupling() throws Exception {
        final Train leader = train(954, -4100, 0), follower = train(955, -4103, 0);
        // A first tick gives both trains positions before coupling is asked for.
        tick(leader, follower);
        game.run("script train.setLinkingMode(954, 2); train.setLinkingMode(955, 1)");
        game.waitTicks(2);
        assertEquals(List.of("2"), game.run("script train.getLinkingMode(954)"));
        tick(leader, follower);
        assertEquals(955L, game.call(() -> trainPairData.get(954L)));
        assertEquals(List.of("0"), game.run("script train.getLinkingMode(955)"));
        game.run("script train.Unlinking(954)");
        game.waitTicks(2);
        assertFalse(game.call(() -> trainPairData.containsKey(954L)));
    }

    @Test
    @DisplayName("coupling: only a near partner in a mode other than 2 (not absent) pairs; Untangling clears the id; setCouplingMode answers")
    void couplingRules() throws Exception {
        // near lies 3 blocks from seeker in z, far 30 blocks.
        final Train seeker = train(956, -4200, 0), near = train(957, -4203, 0), far = train(958, -4230, 0);
        tick(seeker, near, far);
        game.call(() -> couplingMode.put(956L, 2L));
        // Each seeker tick tries to pair: first with near absent from couplingMode, then with near
        // also in mode 2, then with near gone and only far in mode 1; none of the three pairs.
        tick(seeker);
        game.call(() -> couplingMode.put(957L, 2L));
        tick(seeker);
        game.call(() -> { couplingMode.remove(957L); return couplingMode.put(958L, 1L); });
        tick(seeker);
        // The failed attempts leave both modes as they were.
        assertEquals(Map.of(956L, 2L, 958L, 1L), game.call(() -> Map.of(956L, couplingMode.get(956L), 958L, couplingMode.get(958L))));
        assertFalse(game.call(() -> trainPairData.containsKey(956L)));
        game.call(() -> couplingMode.put(957L, 0L));
        // With near in mode 0, seeker pairs with it; both modes drop to 0 and near is recorded in
        // trainPairState.
        tick(seeker, seeker);
        assertEquals(List.of(0L, 0L, 957L), game.call(() -> List.of(couplingMode.get(956L), couplingMode.get(957L), trainPairData.get(956L))));
        assertTrue(game.call(() -> trainPairState.containsKey(957L)));
        // Unlinking each side clears the pair, the state entry and both modes.
        run(() -> { script().Unlinking(956); script().Unlinking(957); }, 2);
        game.call(() -> {
            assertFalse(trainPairData.containsKey(956L) || trainPairState.containsKey(957L));
            assertFalse(couplingMode.containsKey(956L) || couplingMode.containsKey(957L));
            return null;
        });
        // setLinkingMode's answer is filed under 959_setCouplingMode.
        run(() -> script().setLinkingMode(959, 3), 2);
        assertEquals(3L, game.call(() -> ResponseProcess.allDataMap.get("959_setCouplingMode")));
    }

    static void broadcast(String type, Consumer<class_2540> body) throws Exception {
        // The header string goes first, then the body, then the end marker; the buffer is sent to
        // the test player on the broadcast channel.
        final class_2540 buf = new class_2540(Unpooled.buffer());
        body.accept(buf.method_10814(type));
        buf.method_10814("=== END ===");
        ServerPlayNetworking.send(TestGame.get().player, new class_2960("nest-mtrante-patch", "broadcast"), buf);
    }

    @Test
    @DisplayName("ATC limit, route acceleration, route data, next stopping index and ATC force broadcasts land")
    void broadcasts() throws Exception {
        game.call(() -> {
            // The single pair (5, 0.5) is followed by 300, giving a one-entry table.
            broadcast("=== START ATC LIMIT ===", buf -> buf.method_10814("hbRoute").method_10814("=== BODY ===").writeInt(5).writeFloat(0.5F).writeInt(300));
            broadcast("=== START ACCEL ===", buf -> buf.method_10814("hbRoute").writeFloat(0.03F));
            broadcast("== ROUTE DATA ==", buf -> { buf.writeLong(950); buf.method_10814("X||y"); });
            broadcast("== NEXT_STOPPING_INDEX DATA ==", buf -> buf.writeLong(950).writeInt(4));
            broadcast("== ATC FORCE DATA ==", buf -> buf.writeLong(950).writeFloat(0.7F));
            // Checked in the same call as the sends, without waiting any ticks.
            assertEquals(Map.of(5, 0.5F), RouteSignalATCLimitSpeedHashMap.get("hbRoute"));
            assertEquals(0.03F, RouteAccelHashMap.get("hbRoute"));
            assertEquals("X||y", trainsCurrentRoute.get(950L));
            assertEquals(4, nextStoppingIndexHashMap.get(950L));
            assertEquals(0.7F, ATCStateManager.atcSpeedForce.get(950L));
            return null;
        });
    }
}
