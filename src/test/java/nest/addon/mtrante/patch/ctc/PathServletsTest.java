/*
 * Runs the path endpoints against the live game state. /savePath turns a list of nodes into rails
 * and stores them, with their distances, under a new id in PathDataListGeneration.
 * /replacePathData copies a stored path and its distances into TrainStateClass's managers for one
 * train. Tests seed or read that shared state only on the game thread through game.call. After
 * each test, the stored ids and the entries for trains 921 and 922 are removed, so no test sees
 * another's data.
 */
package nest.addon.mtrante.patch.ctc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import mtr.data.RailwayData;
import mtr.path.PathData;

import nest.addon.mtrante.TestGame;
import nest.addon.mtrante.patch.TrainStateClass;
import nest.addon.mtrante.patch.path.PathDataListGeneration;

import net.minecraft.class_2338;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import standin.game.Game;

/** /savePath and /replacePathData over HTTP, and their refusals. Train ids 92x do not exist: a hand-over stays pending. */
class PathServletsTest {
    /**
     * Three consecutive nodes at height 64 on the z = 0 line, each pair joined by one rail.
     */
    private static final class_2338 N0 = new class_2338(0, 64, 0), N1 = new class_2338(60, 64, 0), N2 = new class_2338(100, 64, 0);
    /**
     * Mutable, because savePath adds the id the server returns so the cleanup removes it too.
     */
    private final List<Long> ids = new ArrayList<>(List.of(9201L, 9202L, 9203L));

    @AfterEach
    void forget() throws Exception {
        TestGame.get().call(() -> {
            for (long id : ids) {
                PathDataListGeneration.paths.remove(id);
                PathDataListGeneration.distancesMap.remove(id);
            }
            for (long train : List.of(921L, 922L)) {
                TrainStateClass.trainPathDataManager.remove(train);
                TrainStateClass.trainDistancesManager.remove(train);
            }
            return null;
        });
    }

    @Test
    @DisplayName("/savePath stores the rails between the given nodes under a new id")
    void savePath() throws Exception {
        final Game game = TestGame.get();
        // Nodes are given as x,y,z triples separated by ';'.
        final HttpResponse<String> response = TestGame.http("/savePath?worldIndex=0&nodes=0,64,0;60,64,0;100,64,0");
        assertEquals(200, response.statusCode(), response.body());
        final long id = JsonParser.parseString(response.body()).getAsJsonObject().get("pathId").getAsLong();
        ids.add(id);
        game.call(() -> {
            final RailwayData data = game.railwayData;
            // One PathData per rail, in the order of the nodes.
            assertEquals(List.of(data.getRail(N0, N1), data.getRail(N1, N2)), PathDataListGeneration.paths.get(id).stream().map(pathData -> pathData.rail).toList());
            // The distances add up along the path: 60 after the 0 to 60 rail, then 60 + 40 = 100
            // after the 60 to 100 rail.
            assertEquals(List.of(60.0, 100.0), PathDataListGeneration.distancesMap.get(id));
            return null;
        });
    }

    @Test
    @DisplayName("a POST to /replacePathData hands a stored path to the train")
    void replacePathData() throws Exception {
        final Game game = TestGame.get();
        // A one-rail path from N0 to N1, with one distance of 60.
        final List<PathData> path = List.of(new PathData(game.railwayData.getRail(N0, N1), 0, 0, N0, N1, 0));
        game.call(() -> {
            PathDataListGeneration.paths.put(9201L, path);
            PathDataListGeneration.distancesMap.put(9201L, List.of(60.0));
            return null;
        });
        // Only a POST from no page or this server's own hands it over.
        assertEquals(405, TestGame.http("/replacePathData?pathId=9201&trainId=921").statusCode());
        // A POST from a foreign origin is refused with 403.
        assertEquals(403, TestGame.http("POST", "/replacePathData?pathId=9201&trainId=921", "Origin", "http://example.com").statusCode());
        // Neither refused request put anything in the train's manager.
        assertFalse(game.call(() -> TrainStateClass.trainPathDataManager.containsKey(921L)));
        // The loopback origin on the web server's own port is accepted.
        assertEquals(200, TestGame.http("POST", "/replacePathData?pathId=9201&trainId=921", "Origin", "http://127.0.0.1:" + System.getProperty("webserver.port")).statusCode());
        game.call(() -> {
            assertEquals(path, TrainStateClass.trainPathDataManager.get(921L));
            assertEquals(List.of(60.0), TrainStateClass.trainDistancesManager.get(921L));
            return null;
        });
    }

    @Test
    void savePathAndReplacePathDataRefuseMissingOrMismatchedData() throws Exception {
        final Game game = TestGame.get();
        final int stored = PathDataListGeneration.paths.size();
        // No single rail joins 60,64,0 to 300,64,0, so the node list is refused.
        assertEquals(400, TestGame.http("/savePath?worldIndex=0&nodes=0,64,0;60,64,0;300,64,0").statusCode());
        // World index 1 is refused.
        assertEquals(400, TestGame.http("/savePath?worldIndex=1&nodes=0,64,0;60,64,0").statusCode());
        // Neither refused call stored anything.
        assertEquals(stored, PathDataListGeneration.paths.size());

        final List<PathData> path = List.of(new PathData(game.railwayData.getRail(N0, N1), 0, 0, N0, N1, 0));
        game.call(() -> {
            PathDataListGeneration.paths.put(9202L, path);
            // Id 9202 has one rail but two distances. Id 9203 below is empty, and id 9200 is never
            // stored.
            PathDataListGeneration.distancesMap.put(9202L, List.of(60.0, 100.0));
            PathDataListGeneration.paths.put(9203L, List.of());
            PathDataListGeneration.distancesMap.put(9203L, List.of());
            return null;
        });
        // Only the outcome is checked, not the status codes. These POSTs carry no Origin header,
        // so any refusal here comes from the data.
        for (long id : List.of(9200L, 9202L, 9203L)) TestGame.http("POST", "/replacePathData?pathId=" + id + "&trainId=922");
        assertFalse(game.call(() -> TrainStateClass.trainPathDataManager.containsKey(922L) || TrainStateClass.trainDistancesManager.containsKey(922L)));
    }
}
