// Stand-in for the railway mod (MTR; not served by any registry here): a straight rail from one node to another.
package mtr.data;

import net.minecraft.class_2338;
import net.minecraft.class_243;

public class Rail {
    public final RailType railType;
    private final class_243 start, direction;
    private final double length;

    public Rail(class_2338 start, class_2338 end, RailType railType) {
        this.railType = railType;
        this.start = new class_243(start.method_10263(), start.method_10264(), start.method_10260());
        final class_243 offset = new class_243(end.method_10263(), end.method_10264(), end.method_10260()).method_1020(this.start);
        length = offset.method_1033();
        direction = offset.method_1029();
    }

    public double getLength() { return length; }

    /** The point at that distance from the start, held to the rail's ends. */
    public class_243 getPosition(double value) {
        return start.method_1019(direction.method_1021(Math.max(0, Math.min(value, length))));
    }
}
