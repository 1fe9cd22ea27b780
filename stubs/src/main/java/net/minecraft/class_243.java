// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): Vec3d, an immutable vector.
package net.minecraft;

import java.util.EnumSet;

public class class_243 implements class_2374 {
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        field_1352 = x;
        field_1351 = y;
        field_1350 = z;
    }

    public double method_10216() { return field_1352; }

    public double method_10214() { return field_1351; }

    public double method_10215() { return field_1350; }

    public class_243 method_1029() {
        final double length = method_1033();
        return length < 1.0E-4 ? new class_243(0, 0, 0) : new class_243(field_1352 / length, field_1351 / length, field_1350 / length);
    }

    public class_243 method_1019(class_243 vec) { return method_1031(vec.field_1352, vec.field_1351, vec.field_1350); }

    public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); }

    public class_243 method_1020(class_243 vec) { return method_1023(vec.field_1352, vec.field_1351, vec.field_1350); }

    public class_243 method_1023(double x, double y, double z) { return method_1031(-x, -y, -z); }

    /** Relativize: the vector from this to vec. */
    public class_243 method_1035(class_243 vec) { return vec.method_1020(this); }

    public class_243 method_1021(double value) { return method_18805(value, value, value); }

    public class_243 method_18805(double x, double y, double z) { return new class_243(field_1352 * x, field_1351 * y, field_1350 * z); }

    public double method_1026(class_243 vec) { return field_1352 * vec.field_1352 + field_1351 * vec.field_1351 + field_1350 * vec.field_1350; }

    public class_243 method_1036(class_243 vec) {
        return new class_243(field_1351 * vec.field_1350 - field_1350 * vec.field_1351, field_1350 * vec.field_1352 - field_1352 * vec.field_1350, field_1352 * vec.field_1351 - field_1351 * vec.field_1352);
    }

    public double method_1022(class_243 vec) { return Math.sqrt(method_1025(vec)); }

    public double method_1025(class_243 vec) { return method_1028(vec.field_1352, vec.field_1351, vec.field_1350); }

    public double method_1028(double x, double y, double z) {
        final double dx = x - field_1352, dy = y - field_1351, dz = z - field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean method_24802(class_2374 pos, double radius) { return method_1028(pos.method_10216(), pos.method_10214(), pos.method_10215()) < radius * radius; }

    public double method_1033() { return Math.sqrt(method_1027()); }

    public double method_1027() { return method_1026(this); }

    public double method_37267() { return Math.sqrt(method_37268()); }

    public double method_37268() { return field_1352 * field_1352 + field_1350 * field_1350; }

    public class_243 method_35590(class_243 to, double delta) { return method_1019(to.method_1020(this).method_1021(delta)); }

    public class_243 method_1037(float angle) {
        // Math.cos and Math.sin are exact here, while the game's Vec3d takes them from a lookup
        // table in float precision, so results differ slightly; the same holds for the two
        // rotations below.
        final double cos = Math.cos(angle), sin = Math.sin(angle);
        return new class_243(field_1352, field_1351 * cos + field_1350 * sin, field_1350 * cos - field_1351 * sin);
    }

    public class_243 method_1024(float angle) {
        final double cos = Math.cos(angle), sin = Math.sin(angle);
        return new class_243(field_1352 * cos + field_1350 * sin, field_1351, field_1350 * cos - field_1352 * sin);
    }

    public class_243 method_31033(float angle) {
        final double cos = Math.cos(angle), sin = Math.sin(angle);
        return new class_243(field_1352 * cos + field_1351 * sin, field_1351 * cos - field_1352 * sin, field_1350);
    }

    public class_243 method_1032(EnumSet<class_2350.class_2351> axes) {
        return new class_243(axes.contains(class_2350.class_2351.field_11048) ? Math.floor(field_1352) : field_1352,
                axes.contains(class_2350.class_2351.field_11052) ? Math.floor(field_1351) : field_1351,
                axes.contains(class_2350.class_2351.field_11051) ? Math.floor(field_1350) : field_1350);
    }

    public double method_18043(class_2350.class_2351 axis) { return axis.method_10173(field_1352, field_1351, field_1350); }

    public class_243 method_38499(class_2350.class_2351 axis, double value) {
        return new class_243(axis == class_2350.class_2351.field_11048 ? value : field_1352, axis == class_2350.class_2351.field_11052 ? value : field_1351, axis == class_2350.class_2351.field_11051 ? value : field_1350);
    }

    public class_243 method_43206(class_2350 direction, double value) {
        return method_1031(direction.x * value, direction.y * value, direction.z * value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_243 v && Double.compare(v.field_1352, field_1352) == 0 && Double.compare(v.field_1351, field_1351) == 0 && Double.compare(v.field_1350, field_1350) == 0;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(field_1352, field_1351, field_1350); }

    @Override
    public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
}
