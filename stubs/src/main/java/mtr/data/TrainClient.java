// Stand-in for the railway mod (MTR; not served by any registry here): the client's copy of a train, following the
// server's train each client tick as the real client does from the server's train packets.
package mtr.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1937;

public class TrainClient extends Train {
    private final Train train;
    private List<Long> routeIds;

    public TrainClient(Train train, List<Long> routeIds) {
        super(train.id, train.sidingId, train.trainCars, train.spacing, new ArrayList<>(train.path), new ArrayList<>(train.distances), train.accelerationConstant, train.isCurrentlyManual, train.railProgress);
        this.train = train;
        this.routeIds = routeIds;
        ridden = train.ridden;
    }

    public void simulateTrain(class_1937 clientWorld, float ticksElapsed, SpeedCallback manualNotchCallback, AnnouncementCallback setDestination, AnnouncementCallback setRouteNumber) {
        if (!path.equals(train.path)) {
            path.clear();
            path.addAll(train.path);
            distances.clear();
            distances.addAll(train.distances);
        }
        speed = train.speed;
        railProgress = train.railProgress;
        manualNotch = train.manualNotch;
        doorTarget = train.doorTarget;
        nextPlatformIndex = train.nextPlatformIndex;
        isCurrentlyManual = train.isCurrentlyManual;
        if (!path.isEmpty()) {
            for (int car = 0; car < trainCars; car++) getRoutePosition(car, spacing);
        }
    }

    public interface SpeedCallback {
    }

    public interface AnnouncementCallback {
    }
}
