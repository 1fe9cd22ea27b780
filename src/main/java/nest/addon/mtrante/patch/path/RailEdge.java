/*
 * One step of a found route: the rail used to travel from start to end. All fields are final and
 * set once.
 */
package nest.addon.mtrante.patch.path;

import mtr.data.Rail;

import net.minecraft.class_2338;

public class RailEdge {
    public final class_2338 start;
    public final class_2338 end;
    public final Rail rail;

    public RailEdge(class_2338 start, class_2338 end, Rail rail) {
        this.start = start;
        this.end = end;
        this.rail = rail;
    }
}
