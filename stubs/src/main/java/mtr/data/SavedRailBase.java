// Stand-in for the railway mod (MTR; not served by any registry here): a saved rail (platform or siding) between two nodes.
package mtr.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2338;

public class SavedRailBase {
    public final long id;
    public final TransportMode transportMode;
    private final class_2338 pos1, pos2;

    public SavedRailBase(long id, TransportMode transportMode, class_2338 pos1, class_2338 pos2) {
        this.id = id;
        this.transportMode = transportMode;
        this.pos1 = pos1;
        this.pos2 = pos2;
    }

    /** Both nodes, the one nearer to pos first (the other way round when reverse). */
    public List<class_2338> getOrderedPositions(class_2338 pos, boolean reverse) {
        final List<class_2338> positions = new ArrayList<>(List.of(pos1, pos2));
        positions.sort(Comparator.comparingDouble(node -> distanceSquared(node, pos)));
        if (reverse) Collections.reverse(positions);
        return positions;
    }

    private static double distanceSquared(class_2338 a, class_2338 b) {
        final double dx = a.method_10263() - b.method_10263(), dy = a.method_10264() - b.method_10264(), dz = a.method_10260() - b.method_10260();
        return dx * dx + dy * dy + dz * dz;
    }
}
