/*
 * Replaces the motor sound spline lookup so that a value between two stored points eases in and
 * out along the smoothstep curve, while a value outside the stored range is continued along the
 * straight line through the two nearest end points. getValue picks the curve by index, answers
 * empty and single-point curves at once, then passes bracketing entries to lerpSmooth or an end
 * pair to extrapolate.
 */
package nest.addon.mtrante.patch.mixin.bve;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mtr.sound.bve.MotorData5;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * <p><b>作用：</b>修改 {@link MotorData5.FloatSplines#getValue} 方法，使浮动样条值在数据点附近平滑过渡，而非线性插值。</p>
 */
@Mixin(MotorData5.FloatSplines.class)
public class FloatSplinesMixin {

    @Shadow(remap = false)
    public List<TreeMap<Float, Float>> data;

    /**
     * @reason 使浮点数样条值更加平滑
     */
    @Overwrite(remap = false)
    public float getValue(int index, float value) {
        TreeMap<Float, Float> points = data.get(index);
        int size = points.size();
        // An empty curve yields 0 and a single point yields its value at every input, because no
        // second point exists to interpolate or extend with.
        if (size == 0) return 0F;
        if (size == 1) return points.firstEntry().getValue();

        Map.Entry<Float, Float> floor = points.floorEntry(value);
        Map.Entry<Float, Float> ceil = points.ceilingEntry(value);

        if (floor != null && ceil != null) {
            // An exact key match makes floor and ceil the same entry, which would divide by zero
            // in lerpSmooth.
            if (floor.getKey().equals(ceil.getKey())) {
                return floor.getValue();
            }
            // 平滑插值
            return lerpSmooth(floor, ceil, value);
        } else if (floor == null) {
            var first = points.firstEntry();
            var second = points.higherEntry(first.getKey());
            if (second == null) return first.getValue();
            return extrapolate(first, second, value);
        } else {
            var last = points.lastEntry();
            var secondLast = points.lowerEntry(last.getKey());
            if (secondLast == null) return last.getValue();
            return extrapolate(secondLast, last, value);
        }
    }

    // 平滑插值核心算法：3x² - 2x³
    private float lerpSmooth(Map.Entry<Float, Float> a, Map.Entry<Float, Float> b, float x) {
        float t = (x - a.getKey()) / (b.getKey() - a.getKey());
        // Example: t = 0.5 stays 0.5, but t = 0.25 becomes 0.0625 × 2.5 = 0.15625, so the slope
        // flattens to zero at both stored points.
        t = t * t * (3 - 2 * t); // 平滑
        return a.getValue() + (b.getValue() - a.getValue()) * t;
    }

    private float extrapolate(Map.Entry<Float, Float> p1, Map.Entry<Float, Float> p2, float x) {
        // Slope of the end segment; points (10, 2) and (20, 4) give k = 0.2, so x = 30 returns 2 +
        // 0.2 × 20 = 6.
        float k = (p2.getValue() - p1.getValue()) / (p2.getKey() - p1.getKey());
        return p1.getValue() + k * (x - p1.getKey());
    }
}
