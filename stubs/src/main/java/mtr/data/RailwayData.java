// Stand-in for the railway mod (MTR; not served by any registry here): a world's rails, stations, routes, depots and
// trains, with the rail occupancy of this tick and the last.
package mtr.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mtr.path.PathData;

import net.minecraft.class_1937;
import net.minecraft.class_2338;

public class RailwayData {
    private static final Map<class_1937, RailwayData> INSTANCES = new HashMap<>();

    public final DataCache dataCache = new DataCache();
    public final List<Train> trains = new ArrayList<>();
    private final Map<class_2338, Map<class_2338, Rail>> rails = new HashMap<>();
    /** Rail id to train id: [0] the last tick's, [1] this tick's. */
    private final List<Map<UUID, Long>> trainPositions = new ArrayList<>(List.of(new HashMap<>(), new HashMap<>()));
    private final class_1937 world;

    public RailwayData(class_1937 world) {
        this.world = world;
        INSTANCES.put(world, this);
    }

    /** The world's data, or null for a world without any (the client's). */
    public static RailwayData getInstance(class_1937 world) { return INSTANCES.get(world); }

    public static class_2338 newBlockPos(int x, int y, int z) { return new class_2338(x, y, z); }

    public static boolean containsRail(Map<class_2338, Map<class_2338, Rail>> rails, class_2338 pos1, class_2338 pos2) {
        return rails.containsKey(pos1) && rails.get(pos1).containsKey(pos2);
    }

    /** Lays a straight rail that can be walked both ways. */
    public void addRail(class_2338 pos1, class_2338 pos2, RailType railType) {
        rails.computeIfAbsent(pos1, pos -> new HashMap<>()).put(pos2, new Rail(pos1, pos2, railType));
        rails.computeIfAbsent(pos2, pos -> new HashMap<>()).put(pos1, new Rail(pos2, pos1, railType));
    }

    /** The rail from pos1 to pos2; a missing one is an error in the world. */
    public Rail getRail(class_2338 pos1, class_2338 pos2) {
        if (!containsRail(rails, pos1, pos2)) throw new IllegalArgumentException("No rail from " + pos1 + " to " + pos2);
        return rails.get(pos1).get(pos2);
    }

    public boolean isRailNode(class_2338 pos) { return rails.containsKey(pos); }

    /** One tick of every train, each with its depot (the depot of its siding). */
    public void simulateTrains() {
        trainPositions.add(trainPositions.remove(0));
        trainPositions.get(1).clear();
        trains.forEach(train -> train.simulateTrain(world, 1, dataCache.depotIdMap.get(train.sidingId)));
    }

    void occupy(PathData pathData, long trainId) {
        trainPositions.get(1).put(PathData.getRailProduct(pathData.startingPos, pathData.endingPos), trainId);
    }

    boolean isOccupiedByOther(PathData pathData, long trainId) {
        final UUID rail = PathData.getRailProduct(pathData.startingPos, pathData.endingPos);
        return trainPositions.stream().anyMatch(positions -> positions.containsKey(rail) && positions.get(rail) != trainId);
    }
}
