// Stand-in for the railway mod (MTR; not served by any registry here): a station.
package mtr.data;

public class Station {
    public final long id;
    public final String name;
    public final int x, z, color;

    public Station(long id, String name, int x, int z, int color) {
        this.id = id;
        this.name = name;
        this.x = x;
        this.z = z;
        this.color = color;
    }
}
