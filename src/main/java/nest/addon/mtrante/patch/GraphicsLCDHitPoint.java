package nest.addon.mtrante.patch;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_241;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public class GraphicsLCDHitPoint {
    public final class_243 origin;    // The bottom-left corner of the screen in the world
    public final class_243 normal;    // The direction the screen is facing
    public final class_243 right;     // The "right" direction on the screen
    public final class_243 up;        // The "up" direction on the screen
    public final double width;        // Width of the screen
    public final double height;       // Height of the screen

    public GraphicsLCDHitPoint(class_243 origin, class_243 normal, class_243 right, class_243 up, double width, double height) {
        this.origin = origin;
        this.normal = normal.method_1029();
        this.right = right.method_1029();
        this.up = up.method_1029();
        this.width = width;
        this.height = height;
    }

    public Optional<class_241> intersect(class_243 rayOrigin, class_243 rayDirection) {
        // Check if the ray is parallel to the plane
        double denom = rayDirection.method_1026(this.normal);
        if (Math.abs(denom) < 1e-6) return Optional.empty(); // No intersection

        // Calculate intersection distance
        double t = this.origin.method_1020(rayOrigin).method_1026(this.normal) / denom;
        if (t < 0) return Optional.empty(); // Intersection behind the ray

        // Intersection point in world space
        class_243 point = rayOrigin.method_1019(rayDirection.method_1021(t));

        // Transform point into local screen coordinates
        class_243 localPoint = point.method_1020(this.origin);
        float x = (float) localPoint.method_1026(this.right);
        float y = (float) localPoint.method_1026(this.up);

        // Invert the y-axis, so 0,0 is top left
        y = (float)(height - y);

        // Check if within screen bounds
        if (x < 0 || x > width || y < 0 || y > height) return Optional.empty();

        // Calculate x, y coordinates
        var ux = (int)((x / width) * 320);
        var uy = (int)((y / height) * 240);

        return Optional.of(new class_241(ux, uy)); // Intersection within bounds
    }

    public static List<Float> getXY(Optional<class_241> optional) {
        class_241 vec2f = optional.get();
        List<Float> xy = new ArrayList<>();

        xy.add(vec2f.field_1343);
        xy.add(vec2f.field_1342);

        return xy;
    }
}
