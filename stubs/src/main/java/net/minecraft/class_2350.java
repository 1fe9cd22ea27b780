// Stand-in for the game (Minecraft, intermediary names; not served by any registry here): Direction, with its Axis.
package net.minecraft;

public enum class_2350 {
    field_11033(0, -1, 0), field_11036(0, 1, 0), field_11043(0, 0, -1), field_11035(0, 0, 1), field_11039(-1, 0, 0), field_11034(1, 0, 0);

    public final int x, y, z;

    class_2350(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public enum class_2351 {
        field_11048, field_11052, field_11051;

        public double method_10173(double x, double y, double z) {
            return this == field_11048 ? x : this == field_11052 ? y : z;
        }
    }
}
