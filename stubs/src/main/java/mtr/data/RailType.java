// Stand-in for the railway mod (MTR; not served by any registry here): rail types with their speed limits.
package mtr.data;

public enum RailType {
    WOODEN(20, true), STONE(40, true), IRON(80, true), DIAMOND(300, true), PLATFORM(80, false), SIDING(40, false);

    public final boolean canAccelerate;
    public final float maxBlocksPerTick;

    RailType(int speedKilometersPerHour, boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        maxBlocksPerTick = toBlocksPerTick(speedKilometersPerHour);
    }

    public static float getDefaultMaxBlocksPerTick(TransportMode transportMode) {
        return toBlocksPerTick(transportMode.defaultSpeedKilometersPerHour);
    }

    private static float toBlocksPerTick(int speedKilometersPerHour) {
        return speedKilometersPerHour / 3.6F / 20;
    }
}
