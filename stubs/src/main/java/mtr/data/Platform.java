// Stand-in for the railway mod (MTR; not served by any registry here): a platform, with its dwell time in ticks.
package mtr.data;

import net.minecraft.class_2338;

public class Platform extends SavedRailBase {
    public final int dwellTime;

    public Platform(long id, TransportMode transportMode, class_2338 pos1, class_2338 pos2, int dwellTime) {
        super(id, transportMode, pos1, pos2);
        this.dwellTime = dwellTime;
    }
}
