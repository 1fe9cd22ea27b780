// Stand-in for the railway mod (MTR; not served by any registry here): a route, the platforms it calls at in order.
package mtr.data;

import java.util.ArrayList;
import java.util.List;

public class Route {
    public final long id;
    public final String name;
    public final int color;
    public final List<RoutePlatform> platformIds = new ArrayList<>();

    public Route(long id, String name, int color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    /** The last platform's id, or 0 for a route without platforms. */
    public long getLastPlatformId() {
        return platformIds.isEmpty() ? 0 : platformIds.get(platformIds.size() - 1).platformId;
    }

    public static class RoutePlatform {
        public final long platformId;
        public String customDestination = "";

        public RoutePlatform(long platformId) {
            this.platformId = platformId;
        }
    }
}
