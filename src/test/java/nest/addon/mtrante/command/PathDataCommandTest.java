/*
 * Types commands and item uses as the player on the shared game, then checks the chat lines they
 * answer and the static maps they fill. These maps are the generators per item id, the stored
 * paths and running distance totals per id, and train 2's pending hand-over. give reads each new
 * id from the copy-to-clipboard text and records it. forget then removes every id a test made or
 * planted, restores the held item, and drops train 2's pending entries and the far train 903. All
 * reads and writes of game state go through game.call.
 */
package nest.addon.mtrante.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mtr.data.Train;
import mtr.path.PathData;

import nest.addon.mtrante.TestGame;
import nest.addon.mtrante.item.PathDataCreateItem;
import nest.addon.mtrante.patch.MTRANTENESTPatch;
import nest.addon.mtrante.patch.TrainStateClass;
import nest.addon.mtrante.patch.path.PathDataListGeneration;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import standin.game.Game;

/** The path item and the path commands, typed as the player; the path building and hand-over rules. */
class PathDataCommandTest {
    /**
     * Captures the id, sign included, from the click text: "(click: copy_to_clipboard -12)" gives
     * -12.
     */
    private static final Pattern CLICK = Pattern.compile("\\(click: copy_to_clipboard (-?\\d+)\\)");
    private final List<Long> ids = new ArrayList<>();
    private Game game;
    /**
     * The stack held before each test; give and hold replace it.
     */
    private class_1799 hand;

    @BeforeEach
    void start() throws Exception {
        game = TestGame.get();
        hand = game.call(() -> game.player.mainHand);
    }

    @AfterEach
    void forget() throws Exception {
        game.call(() -> {
            game.player.mainHand = hand;
            for (long id : ids) {
                PathDataCreateItem.pathDataListGenerationManager.remove(id);
                PathDataListGeneration.paths.remove(id);
                PathDataListGeneration.distancesMap.remove(id);
            }
            // Drops any pending hand-over for train 2, such as the invalid one handOverRefuses...
            // leaves behind, and also the far train that replace plants.
            TrainStateClass.trainPathDataManager.remove(2L);
            TrainStateClass.trainDistancesManager.remove(2L);
            TrainStateClass.trainAllPositions.remove(903L);
            return null;
        });
    }

    private List<String> run(String line) throws Exception {
        return game.run(line);
    }

    /** /givepathdataitem: the id its chat line copies (the item is then in hand). */
    private long give() throws Exception {
        final List<String> lines = run("/givepathdataitem");
        // The lines are joined so the id is found in whichever line holds it.
        final Matcher matcher = CLICK.matcher(String.join("\n", lines));
        assertTrue(matcher.find(), lines.toString());
        ids.add(Long.parseLong(matcher.group(1)));
        return ids.get(ids.size() - 1);
    }

    /** The item in hand used on two rail nodes, then "submit position". */
    private void submit(long id, String from, String to) throws Exception {
        // The first use sets the start and the second the end, as useItem shows, so from and to
        // must be rail nodes.
        run("use " + from);
        run("use " + to);
        assertEquals(List.of("Submitted position"), run("/pathdata_management submit position " + id));
    }

    private Train train2() throws Exception {
        // Throws if the railway data has no train 2; replace and handOver both rely on it.
        return game.call(() -> game.railwayData.trains.stream().filter(train -> train.id == 2).findFirst().orElseThrow());
    }

    @Test
    @DisplayName("/givepathdataitem gives the item with a new id, the click copies it")
    void giveItem() throws Exception {
        final long first = give(), second = give();
        assertNotEquals(first, second);
        game.call(() -> {
            assertSame(MTRANTENESTPatch.PATHDATA_CREATE_ITEM, game.player.mainHand.method_7909());
            // The held stack's NBT compound under the mod id holds the second id as a long, so
            // each give puts a fresh item in hand.
            assertEquals(second, game.player.mainHand.method_7969().method_10562(MTRANTENESTPatch.MOD_ID).method_10537("id"));
            assertTrue(PathDataCreateItem.pathDataListGenerationManager.keySet().containsAll(List.of(first, second)));
            return null;
        });
    }

    @Test
    @DisplayName("path item on rail nodes sets start then end, other blocks pass, no id in NBT logs an error")
    void useItem() throws Exception {
        final long id = give();
        // A rail node prints the position it set plus the result field_5812. The non-rail block 5
        // 64 5 prints only field_5814 and sets nothing.
        assertEquals(List.of("Set startingPosition to (X=60, Y=64, Z=0)", "use: field_5812"), run("use 60 64 0"));
        assertEquals(List.of("use: field_5814"), run("use 5 64 5"));
        assertEquals(List.of("Set endingPosition to (X=100, Y=64, Z=0)", "use: field_5812"), run("use 100 64 0"));
        final PathDataListGeneration generation = game.call(() -> PathDataCreateItem.pathDataListGenerationManager.get(id));
        // This item carries no path id, so using it logs an error to System.err, which is captured
        // to check the message.
        run("hold mtr-ante-nest-patch:focus_rail_item");
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals(List.of("use: field_5814"), run("use 0 64 0"));
        } finally {
            // Restored in finally so a failed assertion cannot leave stderr redirected for later
            // tests.
            System.setErr(err);
        }
        assertTrue(log.toString().contains("No ID exists in NBT"), log.toString());
        game.call(() -> {
            // The generator fetched before the last use still has both ends, so the failed use
            // changed nothing.
            assertEquals(new class_2338(60, 64, 0), generation.getStartingPos());
            assertEquals(new class_2338(100, 64, 0), generation.getEndingPos());
            return null;
        });
    }

    @Test
    @DisplayName("pathdata_management set/get/submit position/submit clear, unknown id answers Invalid ID")
    void management() throws Exception {
        final long id = give();
        final String cmd = "/pathdata_management ";
        assertEquals(List.of("Set dwellTime to 40"), run(cmd + "set " + id + " dwellTime 40"));
        assertEquals(List.of("dwellTime = 40"), run(cmd + "get " + id + " dwellTime"));
        // dwellTime and savedRailBaseId apply to the next submitted rail.
        assertEquals(List.of("Set savedRailBaseId to 11"), run(cmd + "set " + id + " savedRailBaseId 11"));
        submit(id, "60 64 0", "100 64 0");
        // One submitted rail with a platform id counts one stop.
        assertEquals(List.of("stopIndex = 1"), run(cmd + "get " + id + " stopIndex"));
        assertEquals(List.of("Submitted PathData"), run(cmd + "submit clear " + id));
        game.call(() -> {
            final PathData pathData = PathDataListGeneration.paths.get(id).get(0);
            assertSame(game.railwayData.getRail(new class_2338(60, 64, 0), new class_2338(100, 64, 0)), pathData.rail);
            assertEquals(List.of(11L, 40, 1), List.of(pathData.savedRailBaseId, pathData.dwellTime, pathData.stopIndex));
            // The rail 60→100 is 40 blocks long and the total starts at 0, so its distance is
            // 40.0.
            assertEquals(List.of(40.0), PathDataListGeneration.distancesMap.get(id));
            return null;
        });
        // After submit clear, the id itself answers Invalid ID, just like 7, which was never
        // given.
        for (String unknown : List.of(id + " dwellTime", "7 stopIndex")) {
            assertEquals(List.of("Error: Invalid ID"), run(cmd + "get " + unknown));
        }
        for (String unknown : List.of("set 7 dwellTime 1", "set 7 savedRailBaseId 1", "submit position 7", "submit clear 7", "pathfind 7 true")) {
            assertEquals(List.of("Error: Invalid ID"), run(cmd + unknown));
        }
    }

    @Test
    @DisplayName("pathdata_management pathfind submits and lists each rail from start to end, then [END]")
    void pathfind() throws Exception {
        final long id = give();
        run("use 0 64 0");
        run("use 300 64 0");
        // The search links start 0 64 0 to end 300 64 0 through the nodes at 60 and 100, numbering
        // each rail it submits.
        assertEquals(List.of("Searching Path...",
                "1: Submitted position: (0, 64, 0) → (60, 64, 0)",
                "2: Submitted position: (60, 64, 0) → (100, 64, 0)",
                "3: Submitted position: (100, 64, 0) → (300, 64, 0)",
                "[END]"), run("/pathdata_management pathfind " + id + " true"));
        run("/pathdata_management submit clear " + id);
        // Totals run on: rails of 60, 40 and 200 blocks give 60, 100 and 300.
        assertEquals(List.of(60.0, 100.0, 300.0), game.call(() -> PathDataListGeneration.distancesMap.get(id)));
    }

    @Test
    void pathBuildingKeepsRunningTotalsCountsAStopOnlyForTheRailGivenAPlatformIdAndPathfindWithoutRouteSubmitsNothing() throws Exception {
        // Four rails of 60, 40, 200 and 40 blocks. dwellTime 40 is set before the first,
        // savedRailBaseId 11 before the second, and 0 before the fourth.
        final long id = give();
        final PathDataListGeneration generation = game.call(() -> PathDataCreateItem.pathDataListGenerationManager.get(id));
        run("/pathdata_management set " + id + " dwellTime 40");
        submit(id, "0 64 0", "60 64 0");
        run("/pathdata_management set " + id + " savedRailBaseId 11");
        submit(id, "60 64 0", "100 64 0");
        submit(id, "100 64 0", "300 64 0");
        run("/pathdata_management set " + id + " savedRailBaseId 0");
        submit(id, "300 64 0", "340 64 0");
        run("/pathdata_management submit clear " + id);
        game.call(() -> {
            // Running totals: 60, 60+40 = 100, 100+200 = 300, 300+40 = 340.
            assertEquals(List.of(60.0, 100.0, 300.0, 340.0), PathDataListGeneration.distancesMap.get(id));
            final List<PathData> path = PathDataListGeneration.paths.get(id);
            // stopIndex rises to 1 at the rail with platform id 11 and stays 1 after it.
            // savedRailBaseId and dwellTime reach only the next rail, so the third rail has 0 for
            // both without being reset.
            assertEquals(List.of(0, 1, 1, 1), path.stream().map(pathData -> pathData.stopIndex).toList());
            assertEquals(List.of(0L, 11L, 0L, 0L), path.stream().map(pathData -> pathData.savedRailBaseId).toList());
            assertEquals(List.of(40, 0, 0, 0), path.stream().map(pathData -> pathData.dwellTime).toList());
            // The same generator builds its next list from a total of 0.
            generation.setStartingPosition(new class_2338(0, 64, 0));
            generation.setEndingPosition(new class_2338(60, 64, 0));
            generation.submitPosition();
            generation.submitAndClear();
            // The stored entry for the id is replaced, not appended to.
            assertEquals(List.of(60.0), PathDataListGeneration.distancesMap.get(id));
            return null;
        });

        final long none = give();
        run("use 0 64 0");
        // Start and end are on the same node, so the search prints no rail and submit clear stores
        // an empty list.
        run("use 0 64 0");
        assertEquals(List.of("Searching Path...", "[END]"), run("/pathdata_management pathfind " + none + " false"));
        run("/pathdata_management submit clear " + none);
        assertTrue(game.call(() -> PathDataListGeneration.paths.get(none).isEmpty()));
    }

    @Test
    @DisplayName("/pathdata_replace gives the nearest train (2) the stored path on its next tick")
    void replace() throws Exception {
        final Train train = train2();
        // Copies taken before the hand-over, to put back afterwards.
        final List<PathData> oldPath = game.call(() -> new ArrayList<>(train.path));
        final List<Double> oldDistances = game.call(() -> new ArrayList<>(train.distances));
        final long id = give();
        run("use 0 64 0");
        // The search from 0 to 600 gives the five-rail path checked below.
        run("use 600 64 0");
        run("/pathdata_management pathfind " + id + " false");
        run("/pathdata_management submit clear " + id);
        game.waitTicks(2);
        // A far train listed after train 2: the nearest, not the last, is taken.
        game.call(() -> TrainStateClass.trainAllPositions.put(903L, new class_243(5000, 65, 5000)));
        try {
            assertEquals(List.of(), run("/pathdata_replace " + id));
            // The hand-over happens on a later tick. Afterwards the train holds the stored path
            // and distances, and its pending entry is gone.
            game.waitTicks(3);
            game.call(() -> {
                assertEquals(5, train.path.size());
                assertEquals(PathDataListGeneration.paths.get(id), train.path);
                assertEquals(PathDataListGeneration.distancesMap.get(id), train.distances);
                assertFalse(TrainStateClass.trainPathDataManager.containsKey(2L));
                return null;
            });
        } finally {
            game.call(() -> {
                // Puts the old path back through the same pending hand-over and waits for the
                // train to take it.
                TrainStateClass.trainPathDataManager.put(2L, oldPath);
                TrainStateClass.trainDistancesManager.put(2L, oldDistances);
                return null;
            });
            game.waitTicks(3);
        }
        assertEquals(oldPath, game.call(() -> new ArrayList<>(train.path)));
    }

    @Test
    void handOverRefusesMissingOrMismatchedDataAndTheTrainKeepsAnInvalidPathPending() throws Exception {
        final Train train = train2();
        final List<PathData> oldPath = game.call(() -> new ArrayList<>(train.path));
        // 9100 is never stored; 9101 has a path but no distances; 9102 pairs the old path with one
        // distance; 9103 has two empty lists.
        final long onlyPaths = 9101, mismatched = 9102, empty = 9103;
        ids.addAll(List.of(onlyPaths, mismatched, empty));
        game.call(() -> {
            PathDataListGeneration.paths.put(onlyPaths, oldPath);
            PathDataListGeneration.paths.put(mismatched, oldPath);
            PathDataListGeneration.distancesMap.put(mismatched, List.of(60.0));
            PathDataListGeneration.paths.put(empty, List.of());
            PathDataListGeneration.distancesMap.put(empty, List.of());
            return null;
        });
        // A missing path or missing distances answer not found. Lists that are present but
        // mismatched or empty answer Invalid path data. No refusal leaves a pending entry.
        assertEquals(List.of("Error: Path data not found for ID: 9100"), run("/pathdata_replace 9100"));
        assertEquals(List.of("Error: Path data not found for ID: 9101"), run("/pathdata_replace 9101"));
        assertEquals(List.of("Error: Invalid path data"), run("/pathdata_replace 9102"));
        assertEquals(List.of("Error: Invalid path data"), run("/pathdata_replace 9103"));
        assertFalse(game.call(() -> TrainStateClass.trainPathDataManager.containsKey(2L)));

        game.call(() -> {
            // A two-rail path with one distance is planted directly. The train keeps its old path
            // and the entry stays pending, to be removed by forget.
            TrainStateClass.trainPathDataManager.put(2L, oldPath.subList(0, 2));
            TrainStateClass.trainDistancesManager.put(2L, List.of(60.0));
            return null;
        });
        game.waitTicks(3);
        game.call(() -> {
            assertEquals(oldPath, train.path);
            assertTrue(TrainStateClass.trainPathDataManager.containsKey(2L));
            return null;
        });
    }
}
