/*
 * A saved rail segment between two positions that can build a one-step path over the rail joining
 * them.
 */
package nest.addon.mtrante.patch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mtr.data.Rail;
import mtr.data.RailwayData;
import mtr.data.SavedRailBase;
import mtr.data.TransportMode;
import mtr.path.PathData;

import net.minecraft.class_2338;

public class SearchPath extends SavedRailBase {
    public SearchPath(long id, TransportMode transportMode, class_2338 pos1, class_2338 pos2) {
        super(id, transportMode, pos1, pos2);
    }

    // Creates a default path going straight between the two saved positions
    public List<PathData> generateDefaultPath(Map<class_2338, Map<class_2338, Rail>> rails) {
        final List<PathData> path = new ArrayList<>();
        // Takes the first two ordered positions. The path gets one entry only when a rail runs
        // from the first to the second in the rails map; otherwise the returned list is empty.
        final List<class_2338> orderedPositions = getOrderedPositions(RailwayData.newBlockPos(0, 0, 0), false);
        final class_2338 pos1 = orderedPositions.get(0);
        final class_2338 pos2 = orderedPositions.get(1);

        if (RailwayData.containsRail(rails, pos1, pos2)) {
            path.add(new PathData(rails.get(pos1).get(pos2), id, 0, pos1, pos2, -1));
        }

        return path;
    }
}
