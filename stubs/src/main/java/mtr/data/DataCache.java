// Stand-in for the railway mod (MTR; not served by any registry here): look-up maps built from the railway data.
package mtr.data;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
    public final Map<Long, Route> routeIdMap = new HashMap<>();
    public final Map<Long, Platform> platformIdMap = new HashMap<>();
    public final Map<Long, Station> platformIdToStation = new HashMap<>();
    public final Map<Long, Station> stationIdMap = new HashMap<>();
    public final Map<Long, Depot> depotIdMap = new HashMap<>();
}
