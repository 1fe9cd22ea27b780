// Stand-in for the railway mod (MTR; not served by any registry here): one rail of a train's path.
package mtr.path;

import java.util.UUID;

import mtr.data.Rail;

import net.minecraft.class_2338;

public class PathData {
    public final Rail rail;
    public final long savedRailBaseId;
    public final int dwellTime;
    public final int stopIndex;
    public final class_2338 startingPos, endingPos;

    public PathData(Rail rail, long savedRailBaseId, int dwellTime, class_2338 startingPos, class_2338 endingPos, int stopIndex) {
        this.rail = rail;
        this.savedRailBaseId = savedRailBaseId;
        this.dwellTime = dwellTime;
        this.startingPos = startingPos;
        this.endingPos = endingPos;
        this.stopIndex = stopIndex;
    }

    /** One id per rail, whichever way it is walked. */
    public static UUID getRailProduct(class_2338 pos1, class_2338 pos2) {
        final long a = pos1.method_10063(), b = pos2.method_10063();
        return new UUID(Math.min(a, b), Math.max(a, b));
    }
}
