/*
 * Checks screen ray hits and Vec3dHelper's vector operations against values worked out by hand.
 */
package nest.addon.mtrante.patch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;

import nest.addon.mtrante.patch.ntelib.Vec3dHelper;

import net.minecraft.class_2350;
import net.minecraft.class_243;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

class GeometryTest {
    private static void assertVec(double x, double y, double z, class_243 actual) {
        // x, y and z are compared to within 1e-6, and the vector is printed on failure.
        assertArrayEquals(new double[]{x, y, z}, new double[]{actual.field_1352, actual.field_1351, actual.field_1350}, 1e-6, actual.toString());
    }

    @Test
    @DisplayName("LCD hit point: a ray inside the 4x3 screen gives 320x240 pixels from the top left; parallel, behind, outside miss")
    void lcdHitPoint() {
        // Screen in the z = 0 plane facing +z, bottom-left corner at the origin; directions not yet unit length.
        final GraphicsLCDHitPoint screen = new GraphicsLCDHitPoint(new class_243(0, 0, 0), new class_243(0, 0, 5), new class_243(2, 0, 0), new class_243(0, 1, 0), 4, 3);
        // Oblique from (0, 0, 2) to the screen point (1, 2.25): a quarter across, a quarter down.
        assertEquals(List.of(80F, 60F), GraphicsLCDHitPoint.getXY(screen.intersect(new class_243(0, 0, 2), new class_243(1, 2.25, -2))));
        assertTrue(screen.intersect(new class_243(1, 1, 0), new class_243(1, 0, 0)).isEmpty(), "parallel, in its plane");
        assertTrue(screen.intersect(new class_243(1, 1, 2), new class_243(0, 0, 1)).isEmpty(), "behind");
        assertTrue(screen.intersect(new class_243(5, 1, 2), new class_243(0, 0, -1)).isEmpty(), "right of it");
        assertTrue(screen.intersect(new class_243(1, 4, 2), new class_243(0, 0, -1)).isEmpty(), "above it");
    }

    @Test
    @DisplayName("Vec3dHelper computes through the right vector operations")
    void vec3dHelperDelegations() {
        final Vec3dHelper v = new Vec3dHelper(1, 2, 3);
        assertEquals(new Vec3dHelper(new class_243(1, 2, 3)), v);
        // Rotating (1, 2, 3) by π/2 about y: x' = x cos + z sin = 3, z' = z cos − x sin = −1.
        assertVec(3, 2, -1, v.rotateY((float) (Math.PI / 2)));
        // (1, 2, 3) × (0, 1, 0) = (2·0 − 3·1, 3·0 − 1·0, 1·1 − 2·0) = (−3, 0, 1).
        assertVec(-3, 0, 1, v.crossProduct(new class_243(0, 1, 0)));
        assertVec(2, 6, 12, v.multiply(new class_243(2, 3, 4)));
        // relativize gives the other vector minus this one: (4−1, 6−2, 8−3).
        assertVec(3, 4, 5, v.relativize(new class_243(4, 6, 8)));
        // field_11036 with bias 2 adds 2 to y only.
        assertVec(1, 4, 3, v.withBias(class_2350.field_11036, 2));
        // Only the two axes given are floored: 1.5 → 1 and −0.5 → −1, while 2.7 is kept.
        assertVec(1, -1, 2.7, new Vec3dHelper(1.5, -0.5, 2.7).floorAlongAxes(EnumSet.of(class_2350.class_2351.field_11048, class_2350.class_2351.field_11052)));
    }
}
