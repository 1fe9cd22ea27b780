/*
 * Holds per-train speed values in two static maps keyed by train ID. atcSpeedForce is written by
 * the set, emergency-stop and remove methods, while atcSpeed is only read in this class.
 */
package nest.addon.mtrante.atc;

import java.util.HashMap;
import java.util.Map;

public class ATCStateManager {

    //Key: TrainID / Value: Speed
    public static Map<Long, Float> atcSpeed = new HashMap<>();
    public static Map<Long, Float> atcSpeedForce = new HashMap<>();

    /**
     * A train with no atcSpeed entry unboxes null here and throws NullPointerException.
     */
    public static float getATCSpeed(long trainId) {
            return atcSpeed.get(trainId);
    }

    public static void setATCSpeedForce(long trainId, float speed) {
        atcSpeedForce.put(trainId, speed);
    }

    public static void emergencyTrainStop(long trainId) {
        atcSpeedForce.put(trainId, 0f);
    }

    public static void emergencyTrainStopClear(long trainId) {
        removeATCSpeedForce(trainId);
    }

    public static void removeATCSpeedForce(long trainId) {
        atcSpeedForce.remove(trainId);
    }
}
