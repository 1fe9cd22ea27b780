/*
 * Builds a path through the platforms of a list of routes with MTR's PathFinder. Also holds two
 * shared static collections keyed by Long.
 */
package nest.addon.mtrante.patch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtr.data.DataCache;
import mtr.data.Platform;
import mtr.data.Rail;
import mtr.data.Route;
import mtr.data.SavedRailBase;
import mtr.path.PathData;
import mtr.path.PathFinder;

import net.minecraft.class_2338;

public class emergencyDepotList {
    public static List<Long> emergencyFlagIsTRUETrainIDs = new ArrayList<>();

    public static Map<Long, List<PathData>> changeToPathList = new HashMap<>();


    public static List<PathData> findPath(List<Long> routeIds, DataCache dataCache, Map<class_2338, Map<class_2338, Rail>> rails, int stopIndexOffset) {
        final List<SavedRailBase> platformsInRoute = new ArrayList<>();
        routeIds.forEach(routeId -> {
            final Route route = dataCache.routeIdMap.get(routeId);
            if (route != null) {
                route.platformIds.forEach(platformId -> {
                    final Platform platform = dataCache.platformIdMap.get(platformId.platformId);
                    // Platforms are taken in route order, and one equal to the platform just added
                    // is skipped. So where one route ends at a platform and the next starts there,
                    // it appears once; unknown route or platform ids are skipped.
                    if (platform != null && (platformsInRoute.isEmpty() || platform.id != platformsInRoute.get(platformsInRoute.size() - 1).id)) {
                        platformsInRoute.add(platform);
                    }

                });
            }

        });//end routeIds.forEach
        List<PathData> path = new ArrayList<>();
        // PathFinder fills path in place, and the list is returned as it was left.
        PathFinder.findPath(path, rails, platformsInRoute, stopIndexOffset, 256, false);
        return path;


    }


}
