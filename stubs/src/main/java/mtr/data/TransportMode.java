// Stand-in for the railway mod (MTR; not served by any registry here): transport modes.
package mtr.data;

public enum TransportMode {
    TRAIN(1, 80);

    /** How far above the rail the vehicle runs. */
    public final int railOffset;
    public final int defaultSpeedKilometersPerHour;

    TransportMode(int railOffset, int defaultSpeedKilometersPerHour) {
        this.railOffset = railOffset;
        this.defaultSpeedKilometersPerHour = defaultSpeedKilometersPerHour;
    }
}
