// Stand-in for the railway mod (MTR; not served by any registry here): joins the platforms of a route into a path,
// each platform's rail with the fewest rails between one platform and the next.
package mtr.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import mtr.data.Platform;
import mtr.data.Rail;
import mtr.data.RailwayData;
import mtr.data.SavedRailBase;

import net.minecraft.class_2338;

public class PathFinder {
    /** Fills path; false (and path left partial) when a platform or a link between two is missing. */
    public static boolean findPath(List<PathData> path, Map<class_2338, Map<class_2338, Rail>> rails, List<SavedRailBase> savedRailBases, int stopIndexOffset, int cruisingAltitude, boolean useFastSpeed) {
        // cruisingAltitude and useFastSpeed are never read in this stub, whereas MTR's path finder
        // uses the cruising altitude to route aircraft at that height.
        final class_2338 origin = RailwayData.newBlockPos(0, 0, 0);
        class_2338 position = null;
        for (int i = 0; i < savedRailBases.size(); i++) {
            final SavedRailBase savedRailBase = savedRailBases.get(i);
            final List<class_2338> ends;
            if (position != null) {
                ends = savedRailBase.getOrderedPositions(position, false);
            } else if (i + 1 < savedRailBases.size()) {
                ends = savedRailBase.getOrderedPositions(savedRailBases.get(i + 1).getOrderedPositions(origin, false).get(0), true);
            } else {
                ends = savedRailBase.getOrderedPositions(origin, false);
            }
            if (position != null && !position.equals(ends.get(0))) {
                final List<class_2338> nodes = fewestRails(rails, position, ends.get(0));
                if (nodes == null) return false;
                for (int j = 1; j < nodes.size(); j++) {
                    path.add(new PathData(rails.get(nodes.get(j - 1)).get(nodes.get(j)), 0, 0, nodes.get(j - 1), nodes.get(j), stopIndexOffset + i));
                }
            }
            if (!RailwayData.containsRail(rails, ends.get(0), ends.get(1))) return false;
            final int dwellTime = savedRailBase instanceof Platform platform ? platform.dwellTime : 0;
            path.add(new PathData(rails.get(ends.get(0)).get(ends.get(1)), savedRailBase.id, dwellTime, ends.get(0), ends.get(1), stopIndexOffset + i));
            position = ends.get(1);
        }
        return true;
    }

    private static List<class_2338> fewestRails(Map<class_2338, Map<class_2338, Rail>> rails, class_2338 start, class_2338 goal) {
        final Map<class_2338, class_2338> previous = new HashMap<>();
        final Queue<class_2338> queue = new LinkedList<>(List.of(start));
        previous.put(start, start);
        while (!queue.isEmpty() && !previous.containsKey(goal)) {
            final class_2338 current = queue.poll();
            rails.getOrDefault(current, Map.of()).keySet().forEach(next -> {
                if (previous.putIfAbsent(next, current) == null) queue.add(next);
            });
        }
        if (!previous.containsKey(goal)) return null;
        final List<class_2338> nodes = new ArrayList<>();
        for (class_2338 node = goal; !node.equals(start); node = previous.get(node)) nodes.add(node);
        nodes.add(start);
        Collections.reverse(nodes);
        return nodes;
    }
}
