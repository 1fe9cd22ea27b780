/*
 * Wraps a single class_243 and delegates each operation to it under readable names. The wrapped
 * field is assigned only in the constructors and is never reassigned. Each operation therefore
 * returns the delegate's class_243 result rather than a new helper. Four constructors build the
 * wrapped vector from raw doubles or from three other vector types, copying their components.
 * equals and hashCode both delegate to the wrapped vector, so helpers holding equal vectors
 * compare and hash alike.
 */
package nest.addon.mtrante.patch.ntelib;

import forge.cn.zbx1425.sowcer.math.Vector3f;

import java.util.EnumSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1160;
import net.minecraft.class_2350;
import net.minecraft.class_2374;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public class Vec3dHelper {
    /**
     * Set once in a constructor and read by every method below.
     */
    private class_243 vec3d;

    public Vec3dHelper(double x, double y, double z) {
        this.vec3d = new class_243(x, y, z);
    }
    public Vec3dHelper(class_243 vec) {
        // Components are copied into a fresh instance instead of keeping the caller's reference.
        this.vec3d = new class_243(vec.method_10216(), vec.method_10214(), vec.method_10215());
    }
    public Vec3dHelper(Vector3f vec) {
        // The float components are widened to double.
        this.vec3d = new class_243(vec.x(), vec.y(), vec.z());
    }
    public Vec3dHelper(class_1160 vec) {
        this.vec3d = new class_243(vec.method_4943(), vec.method_4945(), vec.method_4947());
    }

    public class_243 normalize() {
        return this.vec3d.method_1029();
    }

    public class_243 add(class_243 vec) {
        return this.vec3d.method_1019(vec);
    }

    public class_243 add(double x, double y, double z) {
        return this.vec3d.method_1031(x, y, z);
    }

    public class_243 relativize(class_243 vec) {
        return this.vec3d.method_1035(vec);
    }

    public class_243 rotateX(float angle) {
        return this.vec3d.method_1037(angle);
    }

    public class_243 rotateY(float angle) {
        return this.vec3d.method_1024(angle);
    }

    public boolean equals(Object o) {
        // A Vec3dHelper argument is unwrapped first, so two helpers compare by their vectors. Any
        // other argument goes straight to the wrapped vector's equals.
        return this.vec3d.equals(o instanceof Vec3dHelper helper ? helper.vec3d : o);
    }

    public class_243 lerp(class_243 to, double delta) {
        return this.vec3d.method_35590(to, delta);
    }

    public class_243 rotateZ(float angle) {
        return this.vec3d.method_31033(angle);
    }

    public class_243 subtract(class_243 vec) {
        return this.vec3d.method_1020(vec);
    }

    public class_243 subtract(double x, double y, double z) {
        return this.vec3d.method_1023(x, y, z);
    }

    public double distanceTo(class_243 vec) {
        return this.vec3d.method_1022(vec);
    }

    public double squaredDistanceTo(class_243 vec) {
        return this.vec3d.method_1025(vec);
    }

    public double squaredDistanceTo(double x, double y, double z) {
        return this.vec3d.method_1028(x, y, z);
    }

    public class_243 multiply(double value) {
        return this.vec3d.method_1021(value);
    }

    public class_243 negate() {
        // Negation is multiplication by -1.0, which flips each component.
        return this.vec3d.method_1021(-1.0);
    }

    public class_243 multiply(class_243 vec) {
        // The fields are read in x, y, z order, matching getX, getY and getZ below, so the scaling
        // is applied component by component.
        return this.vec3d.method_18805(vec.field_1352, vec.field_1351, vec.field_1350);
    }

    public class_243 multiply(double x, double y, double z) {
        return this.vec3d.method_18805(x, y, z);
    }

    public double length() {
        return this.vec3d.method_1033();
    }

    public double lengthSquared() {
        return this.vec3d.method_1027();
    }

    public double horizontalLength() {
        return this.vec3d.method_37267();
    }

    public double horizontalLengthSquared() {
        return this.vec3d.method_37268();
    }

    public String toString() {
        return this.vec3d.toString();
    }

    public class_243 floorAlongAxes(EnumSet<class_2350.class_2351> axes) {
        return this.vec3d.method_1032(axes);
    }

    public double getComponentAlongAxis(class_2350.class_2351 axis) {
        return this.vec3d.method_18043(axis);
    }

    public class_243 withAxis(class_2350.class_2351 axis, double value) {
        return this.vec3d.method_38499(axis, value);
    }

    public class_243 withBias(class_2350 direction, double value) {
        return this.vec3d.method_43206(direction, value);
    }

    /**
     * The getters read the wrapped vector's fields directly, which gives field_1352 as x,
     * field_1351 as y and field_1350 as z.
     */
    public final double getX() {
        return this.vec3d.field_1352;
    }

    public final double getY() {
        return this.vec3d.field_1351;
    }

    public final double getZ() {
        return this.vec3d.field_1350;
    }

    public double dotProduct(class_243 vec) {
        return this.vec3d.method_1026(vec);
    }

    public class_243 crossProduct(class_243 vec) {
        return this.vec3d.method_1036(vec);
    }

    public boolean isInRange(class_2374 pos, double radius) {
        return this.vec3d.method_24802(pos, radius);
    }

    /**
     * Delegates to the wrapped vector so that it matches equals.
     */
    public int hashCode() {
        return this.vec3d.hashCode();
    }
}
