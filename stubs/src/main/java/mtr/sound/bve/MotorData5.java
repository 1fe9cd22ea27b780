// Stand-in for the railway mod (MTR; not served by any registry here): BVE motor sound data, volume and pitch
// splines over speed, one per motor track.
package mtr.sound.bve;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MotorData5 {
    private final FloatSplines volumes, pitches;

    public MotorData5(FloatSplines volumes, FloatSplines pitches) {
        this.volumes = volumes;
        this.pitches = pitches;
    }

    public float getVolume(int index, float speed, float volumeMultiplier) {
        return volumes.getValue(index, speed) * volumeMultiplier;
    }

    public float getPitch(int index, float speed, float pitchMultiplier) {
        return pitches.getValue(index, speed) * pitchMultiplier;
    }

    public static class FloatSplines {
        public List<TreeMap<Float, Float>> data;

        public FloatSplines(List<TreeMap<Float, Float>> data) {
            this.data = data;
        }

        /** Linear between the points, held at the first and last point's values outside them. */
        public float getValue(int index, float value) {
            final TreeMap<Float, Float> points = data.get(index);
            if (points.isEmpty()) return 0;
            final Map.Entry<Float, Float> floor = points.floorEntry(value), ceiling = points.ceilingEntry(value);
            if (floor == null) return ceiling.getValue();
            if (ceiling == null || floor.getKey().equals(ceiling.getKey())) return floor.getValue();
            return floor.getValue() + (ceiling.getValue() - floor.getValue()) * (value - floor.getKey()) / (ceiling.getKey() - floor.getKey());
        }
    }
}
