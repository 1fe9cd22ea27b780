/*
 * Exercises the train mixins on real server ticks: manual driving from the player's inputs, the
 * per-tick state published in TrainStateClass, the driving physics, getRailSpeed, and coupled
 * trains that follow a leader. Own is a Train built off the world's rails at a chosen z with one
 * 100-block rail per type, and it exposes the protected fields the tests set and read. Its tick
 * runs one server simulation step on the game thread. Own trains use ids 960 to 969, which forget
 * strips from every TrainStateClass map after each test, while manualDriving borrows the world's
 * trains 1 and 2 and restores train 2.
 */
package nest.addon.mtrante.patch;

import static nest.addon.mtrante.patch.TrainStateClass.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mtr.data.Depot;
import mtr.data.Rail;
import mtr.data.RailType;
import mtr.data.Train;
import mtr.data.TrainClient;
import mtr.path.PathData;

import nest.addon.mtrante.TestGame;
import nest.addon.mtrante.patch.mixin.client.bve.TrainAccessor;

import net.minecraft.class_1799;
import net.minecraft.class_2338;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import standin.game.Game;

/** Manual driving and per-tick state: TrainMixin (tail, getRailSpeed, getRoutePosition) and TrainPhysicsMixin on real ticks. */
class TrainMixinTest {
    static final RailType S = RailType.STONE, P = RailType.PLATFORM;

    /** A train of ours, far from the world's rails (at z), one 100-block rail per type; PLATFORM rails are platforms 11, 12... */
    static final class Own extends Train {
        boolean onRoute = true;

        /**
         * The distance list is cut to the number of types, so more than four types makes subList
         * throw.
         */
        Own(long id, int z, boolean manual, float accel, RailType... types) {
            super(id, 0, 1, 20, path(z, types), new ArrayList<>(List.of(100.0, 200.0, 300.0, 400.0).subList(0, types.length)), accel, manual, 50);
        }

        static List<PathData> path(int z, RailType... types) {
            final List<PathData> path = new ArrayList<>();
            // Platform ids start at 11 and count up only across PLATFORM rails, others get 0:
            // types S, P, S, P give 0, 11, 0, 12.
            long platform = 11;
            for (int i = 0; i < types.length; i++) {
                // Rail i runs from x = 100 i to 100 i + 100 at the given z, so consecutive rails
                // share their end node.
                final class_2338 a = new class_2338(100 * i, 64, z), b = new class_2338(100 * i + 100, 64, z);
                path.add(new PathData(new Rail(a, b, types[i]), types[i] == P ? platform++ : 0, 0, a, b, 0));
            }
            return path;
        }

        @Override
        public boolean isOnRoute() { return onRoute; }

        void set(float newSpeed, int notch) { speed = newSpeed; manualNotch = notch; }

        void openDoors() { doorTarget = true; }

        double progress() { return railProgress; }

        boolean doors() { return doorTarget; }

        /**
         * Simulates one tick against the server world and returns the new speed; it must run on
         * the game thread, which tick arranges.
         */
        float step(Game game, Depot depot) {
            simulateTrain(game.serverWorld, 1, depot);
            return speed;
        }

        float tick(Game game, Depot depot) throws Exception {
            return game.call(() -> step(game, depot));
        }
    }

    final Game game = TestGame.get();

    TrainMixinTest() throws Exception {
    }

    static int notch(Train train) {
        // The cast through Object lets the compiler accept the accessor interface the mixin adds
        // to Train.
        return ((TrainAccessor) (Object) train).getManualNotch();
    }

    @AfterEach
    void forget() throws Exception {
        game.call(() -> {
            // Every public field of TrainStateClass is cast to Map; each is cleared of the id as a
            // key, as the prefix of string keys such as 961_x, and inside any nested map.
            for (Field field : TrainStateClass.class.getFields()) {
                for (long id = 960; id < 970; id++) {
                    final long trainId = id;
                    final Map<?, ?> map = (Map<?, ?>) field.get(null);
                    map.remove(trainId);
                    map.keySet().removeIf(key -> key.toString().startsWith(trainId + "_"));
                    map.values().forEach(value -> { if (value instanceof Map<?, ?> inner) inner.remove(trainId); });
                }
            }
            return null;
        });
    }

    @Test
    @DisplayName("driver key + wheel on the ridden manual train raises its notch and it accelerates")
    void manualDriving() throws Exception {
        final Train train2 = game.railwayData.trains.stream().filter(train -> train.id == 2).findFirst().orElseThrow();
        final class_1799 hand = game.player.mainHand;
        final float speed = game.call(train2::getSpeed);
        try {
            game.run("hold mtr:driver_key");
            game.run("scroll -1");
            game.waitTicks(3);
            assertTrue(game.call(() -> notch(train2)) > 0);
            assertTrue(game.call(train2::getSpeed) > speed);
        } finally {
            // Scrolls back one step at a time toward notch 0, at most five times, waiting two
            // ticks for each step.
            for (int i = 0; i < 5 && game.call(() -> notch(train2)) != 0; i++) {
                game.run(game.call(() -> notch(train2)) > 0 ? "scroll 1" : "scroll -1");
                game.waitTicks(2);
            }
            // Puts train 2's speed back to its value before driving, through the custom speed map.
            game.call(() -> CustomSpeedHashMap.put(2L, speed));
            game.call(() -> game.player.mainHand = hand);
            game.waitTicks(2);
        }
        assertEquals(0, game.call(() -> notch(train2)));
        // A notch for a train the player does not ride (train 1, automatic) is refused.
        final Train train1 = game.railwayData.trains.stream().filter(train -> train.id == 1).findFirst().orElseThrow();
        game.call(() -> { SharedDataSender.sendNotch(1, 0, 1); return null; });
        game.waitTicks(2);
        assertEquals(0, game.call(() -> notch(train1)));
    }

    @Test
    @DisplayName("per tick speed, stations, route with ||accel, stopping index, off-route cleanup")
    void perTickState() throws Exception {
        final Depot depot = game.railwayData.dataCache.depotIdMap.get(1000L);
        final Own train = new Own(961, -3000, false, 0.01F, S, P, S, P);
        // "fast" is train 1's route too: set only around our own tick.
        game.call(() -> {
            RouteAccelHashMap.put("fast", 0.05F);
            // Removing the route acceleration in finally leaves train 1's route as it was even if
            // the step throws.
            try { return train.step(game, depot); } finally { RouteAccelHashMap.remove("fast"); }
        });
        assertEquals(0.06F, train.tick(game, depot), 1e-6);
        game.call(() -> {
            assertEquals(0.06F, trainsSpeed.get(961L), 1e-6);
            assertEquals("Main Line||fast", trainsCurrentRoute.get(961L));
            assertEquals("Alpha", trainsNextStation.get(961L));
            assertEquals("Beta", trainsLastStation.get(961L));
            assertEquals(1, nextStoppingIndexHashMap.get(961L));
            assertTrue(trainAllPositions.containsKey(961L));
            return null;
        });
        // Once isOnRoute reports false, the next tick removes the train from trainAllPositions.
        train.onRoute = false;
        train.tick(game, depot);
        assertFalse(game.call(() -> trainAllPositions.containsKey(961L)));
    }

    @Test
    @DisplayName("driving: air brake builds 0.02 a tick, speed never negative, traction ends at 2, notches clamp to -2..2")
    void drivingPhysics() throws Exception {
        final Depot none = new Depot(0);
        final Own train = new Own(962, -3050, true, 0, RailType.DIAMOND);
        train.set(1, -2);
        // first and second are the speed lost on two braking ticks: the braking term grows from
        // 0.02 × 0.25 to 0.04 × 0.25 while 80 × 5e-7 stays the same.
        final float first = 1 - train.tick(game, none);
        final float second = 1 - first - train.tick(game, none);
        assertEquals(0.02F * 0.25F + 80 * 5e-7F, first, 1e-6);
        assertEquals(0.04F * 0.25F + 80 * 5e-7F, second, 1e-6);
        train.set(0.003F, -2);
        // 0.003 is less than one braking tick takes (at least 0.00504 by the first tick above), so
        // the speed stops at 0 rather than going negative.
        assertEquals(0, train.tick(game, none));

        train.set(2, 2);
        // At speed 2 full power adds nothing, while at speed 1 it adds 125 × 5e-7.
        assertEquals(2, train.tick(game, none));
        train.set(1, 2);
        assertEquals(1 + 125 * 5e-7F, train.tick(game, none), 1e-7);

        // An adjustment of -5 queued in trainNotchAddSubManager takes the notch only to -2.
        game.call(() -> trainNotchAddSubManager.put(962L, -5));
        train.tick(game, none);
        assertEquals(-2, notch(train));
        game.call(() -> {
            // Notches count only for the manual train the player rides: ours, while these arrive.
            train.ridden = true;
            game.railwayData.trains.add(train);
            // The notch packets are handled while train 962 is ridden and in the world's list;
            // server.execute queues its removal from the list on the server thread.
            for (int i = 0; i < 5; i++) SharedDataSender.sendNotch(962, i, 1);
            game.server.execute(() -> game.railwayData.trains.remove(train));
            return null;
        });
        game.waitTicks(2);
        train.tick(game, none);
        assertEquals(2, notch(train));
    }

    @Test
    @DisplayName("getRailSpeed: coupling crawl, then custom limit, then rail type; a platform never asks to slow down")
    void railSpeed() throws Exception {
        final Own train = new Own(963, -3100, false, 0, S, P);
        game.call(() -> {
            train.set(1, 0);
            // Rail 1 is a platform: at speed 1 the answer is the speed itself and at 0.1 it is
            // stone's maximum, so there it is not below the current speed.
            assertEquals(1, train.getRailSpeed(1));
            train.set(0.1F, 0);
            assertEquals(S.maxBlocksPerTick, train.getRailSpeed(1));
            // A custom limit for the train takes precedence over the rail type.
            CustomSpeedLimitHashMap.put(963L, 0.3F);
            assertEquals(0.3F, train.getRailSpeed(1));
            couplingMode.put(963L, 2L);
            // Coupling mode 2 gives a fixed crawl speed; mode 0 brings back the custom limit.
            assertEquals(0.06944445F, train.getRailSpeed(0));
            couplingMode.put(963L, 0L);
            assertEquals(0.3F, train.getRailSpeed(0));
            return null;
        });
    }

    @Test
    @DisplayName("coupling: the follower takes its peer's speed, doors and progress, is drawn at its peer's positions, takes its route ids")
    void couplingFollower() throws Exception {
        final Depot none = new Depot(0);
        final Own leader = new Own(964, -3200, false, 0.05F, S), follower = new Own(965, -3203, false, 0, S);
        // Train 964 leads 965; the follower sits three blocks away in z.
        game.call(() -> trainPairData.put(964L, 965L));
        leader.openDoors();
        // The leader ticks before the follower each round so the follower copies that round's
        // values; two rounds at 0.05 give the shared 0.1.
        for (int i = 0; i < 2; i++) {
            leader.tick(game, none);
            follower.tick(game, none);
        }
        assertEquals(0.1F, follower.getSpeed(), 1e-6);
        assertEquals(leader.progress(), follower.progress());
        assertTrue(follower.doors());
        game.call(() -> {
            assertEquals(trainPos.get("964_position_0_20"), follower.getRoutePosition(0, 20));
            // A car its one-car peer has no position for stays at its own.
            assertNotNull(follower.getRoutePosition(1, 20));
            assertNotEquals(trainPos.get("964_position_0_20"), trainPos.get("965_position_0_20"));
            final TrainClient leaderClient = new TrainClient(leader, List.of(100L)), followerClient = new TrainClient(follower, List.of());
            // The follower's client copy ticks after the leader's, which holds route id 100, and
            // then stores that list as its own.
            for (TrainClient train : List.of(leaderClient, followerClient, followerClient)) train.simulateTrain(game.clientWorld, 1, null, null, null);
            assertEquals(List.of(100L), allTrainRouteIds.get(965L));
            return null;
        });
    }
}
