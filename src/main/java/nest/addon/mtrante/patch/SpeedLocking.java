/*
 * Holds static shared state: a pending speed with its update flag and selected id, and a map from
 * long id to Train.
 */
package nest.addon.mtrante.patch;

import java.util.HashMap;

import mtr.data.Train;

public class SpeedLocking {
    public static float newSpeed = 0;
    public static boolean updateSpeed = false;
    public static long selectId = 0;

    public static HashMap<Long, Train> longTrainHashMap = new HashMap<>();
}
