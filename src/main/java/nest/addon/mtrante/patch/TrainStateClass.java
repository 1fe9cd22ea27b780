/*
 * Gathers shared static maps of train and route state, most of them keyed by a long train id. They
 * are plain HashMaps with no locking of their own. TrainPositionsHandler copies four of them while
 * synchronized on each map, and the client receivers write others such as route accelerations, ATC
 * limits and the pair and coupling maps.
 */
package nest.addon.mtrante.patch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtr.path.PathData;

import net.minecraft.class_243;

public class TrainStateClass {
    public static Map<Long, Integer> nextStoppingIndexHashMap = new HashMap<>();
    public static Map<Long, Integer> nextPlatformIndexHashMap = new HashMap<>();
    public static Map<Long, Float> CustomAccelHashMap = new HashMap<>();
    /**
     * A negative railSpeed removes the entry instead of storing it.
     */
    public static Map<Long, Float> CustomSpeedLimitHashMap = new HashMap<>();
    public static Map<Long, Float> CustomATCLimitHashMap = new HashMap<>();
    public static Map<Long, Float> CustomSpeedHashMap = new HashMap<>();

    public static Map<String, Float> RouteAccelHashMap = new HashMap<String, Float>();
    /**
     * Maps a route string to a map from index to limit speed, and each broadcast replaces a
     * route's whole inner map.
     */
    public static Map<String, Map<Integer, Float>> RouteSignalATCLimitSpeedHashMap = new HashMap<String, Map<Integer, Float>>();
    public static Map<Long, Boolean> ATCChanged = new HashMap<>();

    public static Map<Long, Long> routeIdSave = new HashMap<>();
    public static Map<Long, Map<Long, Integer>> trainPositions = new HashMap<Long, Map<Long, Integer>>();
    public static Map<Long, Integer> trainPathIndex = new HashMap<Long, Integer>();
    public static Map<Long, Map<Long, Integer>> trainPositionsSiding = new HashMap<Long, Map<Long, Integer>>();

    public static Map<Long, Map<String, Object>> trainPairState = new HashMap<>();
    /**
     * A requestTrainPairData response reassigns this map as a whole instead of updating it in
     * place.
     */
    public static Map<Long, Long> trainPairData = new HashMap<>();

    public static Map<String, class_243> trainPos = new HashMap<String, class_243>();

    public static Map<Long, Long> couplingMode = new HashMap<>();
    public static Map<Long, List<Long>> allTrainRouteIds = new HashMap<Long, List<Long>>();

    public static Map<Long, class_243> trainAllPositions = new HashMap<Long, class_243>();

    public static Map<Long, Float> trainsSpeed = new HashMap<Long, Float>();
    public static Map<Long, String> trainsNextStation = new HashMap<Long, String>();
    public static Map<Long, String> trainsLastStation = new HashMap<Long, String>();
    public static Map<Long, String> trainsCurrentRoute = new HashMap<Long, String>();

    public static Map<Long, Integer> trainNotchAddSubManager = new HashMap<Long, Integer>();
    public static Map<Long, List<PathData>> trainPathDataManager = new HashMap<Long, List<PathData>>();
    public static Map<Long, List<Double>> trainDistancesManager = new HashMap<Long, List<Double>>();

}
