// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): BlockPos.
package net.minecraft;

public class class_2338 {
    private final int x, y, z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() { return x; }

    public int method_10264() { return y; }

    public int method_10260() { return z; }

    /** Packs the position into one long (26 bits x, 26 bits z, 12 bits y). */
    public long method_10063() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    @Override
    public boolean equals(Object o) { return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z; }

    @Override
    public int hashCode() { return Long.hashCode(method_10063()); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
