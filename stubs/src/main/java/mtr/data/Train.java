// Stand-in for the railway mod (MTR; not served by any registry here): a train running along its path. Speed moves
// toward the rail's limit by the acceleration (in manual mode by the notch) and stops short of a
// rail that another train holds; the train stops at the path's end.
package mtr.data;

import java.util.List;

import mtr.path.PathData;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;

public class Train {
    public final long id;
    public final int spacing;
    public final int trainCars;
    public final List<PathData> path;
    public final List<Double> distances;
    public final TransportMode transportMode = TransportMode.TRAIN;
    protected final float accelerationConstant;
    protected long sidingId;
    protected float speed;
    protected double railProgress;
    protected boolean reversed;
    protected boolean doorTarget;
    protected int nextPlatformIndex = -1;
    protected int nextStoppingIndex;
    protected int manualNotch;
    protected boolean isCurrentlyManual;
    /** Whether the player rides it (set by the game). */
    public boolean ridden;
    private RailwayData railwayData;

    public Train(long id, long sidingId, int trainCars, int spacing, List<PathData> path, List<Double> distances, float accelerationConstant, boolean isCurrentlyManual, double railProgress) {
        this.id = id;
        this.sidingId = sidingId;
        this.trainCars = trainCars;
        this.spacing = spacing;
        this.path = path;
        this.distances = distances;
        this.accelerationConstant = accelerationConstant;
        this.isCurrentlyManual = isCurrentlyManual;
        this.railProgress = railProgress;
    }

    public void simulateTrain(class_1937 world, float ticksElapsed, Depot depot) {
        railwayData = RailwayData.getInstance(world);
        if (path.isEmpty()) return;
        final int index = getIndex(0, spacing, true);
        final float railSpeed = isRailBlocked(index + 1) ? 0 : getRailSpeed(index);
        final float change = accelerationConstant * ticksElapsed;
        if (isCurrentlyManual) {
            speed = Math.max(0, Math.min(railSpeed, speed + manualNotch * change));
        } else {
            speed = speed < railSpeed ? Math.min(speed + change, railSpeed) : Math.max(speed - change, railSpeed);
        }
        final double end = distances.get(distances.size() - 1);
        railProgress = Math.min(railProgress + speed * ticksElapsed, end);
        if (railProgress >= end) speed = 0;

        final int headIndex = getIndex(0, spacing, true);
        nextPlatformIndex = -1;
        for (int i = headIndex; i < path.size() && nextPlatformIndex < 0; i++) {
            if (path.get(i).savedRailBaseId != 0) nextPlatformIndex = i;
        }
        // A world without railway data (the client's) holds no rails.
        for (int i = getIndex(trainCars, spacing, true); railwayData != null && i <= headIndex; i++) railwayData.occupy(path.get(i), id);
        for (int car = 0; car < trainCars; car++) getRoutePosition(car, spacing);
    }

    /** Whether another train holds the path's rail at index (false past either end). */
    protected boolean isRailBlocked(int index) {
        return railwayData != null && index >= 0 && index < path.size() && railwayData.isOccupiedByOther(path.get(index), id);
    }

    protected double getRailProgress(int car, int trainSpacing) {
        return railProgress - (double) car * trainSpacing;
    }

    protected float getModelZOffset() {
        return 0;
    }

    public int getIndex(int car, int trainSpacing, boolean roundDown) {
        return getIndex(getRailProgress(car, trainSpacing), roundDown);
    }

    /** The index of the path's rail at that progress (the last rail past the end). */
    public int getIndex(double tempRailProgress, boolean roundDown) {
        for (int i = 0; i < path.size(); i++) {
            if (tempRailProgress < distances.get(i) || roundDown && tempRailProgress == distances.get(i)) return i;
        }
        return path.size() - 1;
    }

    public class_243 getRoutePosition(int car, int trainSpacing) {
        final double progress = Math.max(getRailProgress(car, trainSpacing) - getModelZOffset(), 0);
        final int index = getIndex(progress, false);
        return path.get(index).rail.getPosition(progress - (index == 0 ? 0 : distances.get(index - 1))).method_1031(0, transportMode.railOffset, 0);
    }

    public float getRailSpeed(int railIndex) {
        final RailType railType = path.get(railIndex).rail.railType;
        return railType.canAccelerate ? railType.maxBlocksPerTick : RailType.getDefaultMaxBlocksPerTick(transportMode);
    }

    public boolean isOnRoute() { return !path.isEmpty(); }

    public boolean isCurrentlyManual() { return isCurrentlyManual; }

    public boolean isPlayerRiding(class_1657 player) { return player != null && ridden; }

    public float getSpeed() { return speed; }
}
