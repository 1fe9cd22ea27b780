package nest.addon.mtrante.patch;

import java.util.HashMap;

import mtr.data.Train;

public class RailSpeedLocking {
    // These are used to global variables for updating the speed
    public static float newSpeed = 0;
    public static boolean updateSpeed = false;
    public static long selectId;
    public static HashMap<Long, Train> longTrainHashMap = new HashMap<>();
}
