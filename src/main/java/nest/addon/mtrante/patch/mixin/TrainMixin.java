/*
 * Patches MTR's Train so that values queued in TrainStateClass maps by train id (paths, speeds,
 * accelerations, notch changes) are applied around simulateTrain, and so that the train's route,
 * next station, positions and stopping index are published back into those maps. The HEAD
 * injection swaps in a queued path and distances before the simulation runs. The TAIL injection
 * runs after Train's own update, so its speed, acceleration, notch and paired-train overrides
 * replace this tick's result. getRoutePosition records each car's point in trainPos, which the
 * TAIL coupling search reads on later ticks. getRailSpeed lets coupling mode and custom limits
 * take precedence over the rail's own maximum.
 */
package nest.addon.mtrante.patch.mixin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import mtr.data.DataCache;
import mtr.data.Depot;
import mtr.data.RailType;
import mtr.data.RailwayData;
import mtr.data.Route;
import mtr.data.Station;
import mtr.data.Train;
import mtr.data.TransportMode;
import mtr.path.PathData;

import nest.addon.mtrante.network.ServerReceiver;
import nest.addon.mtrante.patch.MTRANTENESTPatch;
import nest.addon.mtrante.patch.TrainStateClass;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Train.class)
public abstract class TrainMixin {

    @Shadow(remap = false) protected abstract boolean isRailBlocked(int i);

    @Shadow(remap = false) @Final @Mutable protected List<PathData> path;

    /**
     * Cumulative distance at the end of each path node, paired index for index with path;
     * getRoutePosition subtracts the previous entry to get the offset within a node.
     */
    @Shadow(remap = false) @Final @Mutable protected List<Double> distances;

    @Shadow(remap = false) protected abstract double getRailProgress(int trainCar, int spacing);

    @Shadow(remap = false) @Final @Mutable protected TransportMode transportMode;

    @Shadow(remap = false) protected abstract float getModelZOffset();

    @Shadow(remap = false) protected float speed;

    @Shadow(remap = false) protected double railProgress;

    @Shadow(remap = false) protected long sidingId;

    @Shadow(remap = false) protected boolean reversed;

    @Shadow(remap = false) protected boolean doorTarget;

    @Shadow(remap = false) @Mutable @Final protected float accelerationConstant;

    @Shadow(remap = false) protected int nextPlatformIndex;

    @Shadow(remap = false) protected int nextStoppingIndex;

    @Shadow(remap = false) protected int manualNotch;

    private class_1937 world;


    /**
     * Inject at the head of simulateTrain.
     */
    @Inject(method = "simulateTrain", at = @At("HEAD"))
    private void injectSimulateTrainHEAD(class_1937 world, float ticksElapsed, Depot depot, CallbackInfo ci) {
        this.world = world;
        try {
            Train train = (Train) (Object) this;


            // A queued path is applied only when it passes the checks below. A rejected entry is
            // not removed, so it is checked and logged again on every tick.
            if (!TrainStateClass.trainPathDataManager.containsKey(train.id)) return;

            List<PathData> pathData = TrainStateClass.trainPathDataManager.get(train.id);
            List<Double> distances = TrainStateClass.trainDistancesManager.get(train.id);


            if (pathData == null) {
                MTRANTENESTPatch.LOGGER.error("path is null (train: {})", train.id);
                return;
            }
            if (pathData.isEmpty()) {
                MTRANTENESTPatch.LOGGER.error("Refusing to apply empty path to train {}", train.id);
                return;
            }
            // Each path node needs a matching distance, so any size mismatch rejects the pair; for
            // example, 5 nodes with 4 distances is refused.
            if (distances == null || distances.size() != pathData.size()) {
                MTRANTENESTPatch.LOGGER.error("Invalid distances for train {}", train.id);
                return;
            }


            // Copies are installed so that later changes to the queued lists do not reach the
            // train. The entries are removed only after a successful swap, so each queued path is
            // applied once.
            path = new ArrayList<>(pathData);
            this.distances = new ArrayList<>(distances);

            TrainStateClass.trainPathDataManager.remove(train.id);
            TrainStateClass.trainDistancesManager.remove(train.id);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inject at the tail of simulateTrain.
     */
    @Inject(method = "simulateTrain", at = @At("TAIL"))
    private void injectSimulateTrainTAIL(class_1937 world, float ticksElapsed, Depot depot, CallbackInfo ci) {
        // Stays 0 unless a saved route id exists and the scan below assigns a value.
        int NESTnextStoppingIndex = 0;

        try {
            // Get a reference to this train instance

            Train train = (Train) (Object) this;


            // Path index that Train.getIndex gives for progress 0 at this spacing; the scans below
            // start from it, and it is recorded as the train's position.
            int index = train.getIndex(0, train.spacing, true);
            if (!world.method_8608()) {
                DataCache dataCache = RailwayData.getInstance(world).dataCache;


                // Update speed information in the TrainStateClass
                TrainStateClass.trainsSpeed.put(train.id, speed);

                // Handle route and status information
                AtomicLong nextStationId = new AtomicLong(-1L);
                // Atomic holders let the forEach lambda write results; -1 means no upcoming
                // platform of any depot route has been found yet.
                AtomicReference<String> lastStationName = new AtomicReference<>("");
                try {
                    // Update station information
                    depot.routeIds.forEach(routeId -> {
                        // A route id missing from routeIdMap (a deleted route) is skipped.
                        Route route = dataCache.routeIdMap.get(routeId);
                        if (route == null) return;

                        for (Route.RoutePlatform routePlatform : route.platformIds) {
                            // Once a platform is found, the rest of this route and every later
                            // route are skipped, so the first route in routeIds order that has an
                            // upcoming platform wins.
                            if (nextStationId.get() != -1) break;
                            Station lastStation = dataCache.platformIdToStation.get(route.getLastPlatformId());
                            // The destination is the platform's customDestination when non-empty,
                            // otherwise the name of the station of the route's last platform,
                            // otherwise an empty string.
                            lastStationName.set(routePlatform.customDestination.isEmpty() ? (lastStation == null ? "" : lastStation.name) : routePlatform.customDestination);

                            // Only nodes from the train's current index onward are checked, so
                            // platforms already passed cannot match.
                            for (int j = index; j < train.path.size(); j++) { // 检查接下来的节点
                                PathData path = train.path.get(j);

                                // A platform matches when its id equals the savedRailBaseId of a
                                // path node ahead of the train.
                                if (routePlatform.platformId == path.savedRailBaseId) {
                                    nextStationId.set(routePlatform.platformId);

                                    TrainStateClass.trainsCurrentRoute.put(train.id, route.name);
                                    TrainStateClass.routeIdSave.put(train.id, route.id);
                                    break;
                                }
                            }

                        }
                    });


                    // Runs only when a match was found, so trains off any depot route keep their
                    // last stored station names.
                    if (nextStationId.get() != -1) {
                        Station nextStation = dataCache.platformIdToStation.get(nextStationId.get());


                        TrainStateClass.trainsLastStation.put(train.id, lastStationName.get());
                        TrainStateClass.trainsNextStation.put(train.id, nextStation.name);

                    }


                    if (nextStationId.get() != -1) {
                        Station nextStation = dataCache.platformIdToStation.get(nextStationId.get());

                        TrainStateClass.trainsLastStation.put(train.id, lastStationName.get());
                        TrainStateClass.trainsNextStation.put(train.id, nextStation.name);


                        // Check if the current route contains "||",
                        // than fetch the value to get the acceleration for the train.
                        if (TrainStateClass.trainsCurrentRoute.get(train.id).contains("||")) {
                            // For a route named "Line A||fast", parts[1] is "fast", and its
                            // RouteAccelHashMap entry replaces accelerationConstant; with no
                            // entry, the current value is kept.
                            String[] parts = TrainStateClass.trainsCurrentRoute.get(train.id).split("\\|\\|"); // 正则表达式分割

                            accelerationConstant = TrainStateClass.RouteAccelHashMap.getOrDefault(parts[1], accelerationConstant);
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Initialize position maps if needed
                if (!TrainStateClass.trainPositionsSiding.containsKey(sidingId)) {
                    // Positions are grouped by siding id and then by train id, so each train's
                    // index is filed under its current siding.
                    TrainStateClass.trainPositionsSiding.put(sidingId, new HashMap<>());
                }
                TrainStateClass.trainPositionsSiding.get(sidingId).put(train.id, index);

                // Update position information
                TrainStateClass.trainPathIndex.put(train.id, index);

                // 0 means no route has ever matched. routeIdSave keeps the last match, so
                // positions are still recorded on ticks where no platform is found.
                long routeId = 0L;
                if (TrainStateClass.routeIdSave.containsKey(train.id)) {
                    routeId = TrainStateClass.routeIdSave.get(train.id);
                }

                if (routeId != 0L) {
                    if (!TrainStateClass.trainPositions.containsKey(routeId)) {
                        TrainStateClass.trainPositions.put(routeId, new HashMap<>());
                    }

                    TrainStateClass.trainPositions.get(routeId).put(train.id, index);

                    // Calculate next stopping index
                    for (int i = index; i < path.size(); i++) {
                        int checkIndex = i + 1;

                        if (isRailBlocked(checkIndex)) {
                            NESTnextStoppingIndex = checkIndex - 1; // 1 node before the blockage
                            break;
                        } else if (nextPlatformIndex > 0 && nextPlatformIndex < path.size()) {
                            NESTnextStoppingIndex = nextPlatformIndex; // to the wait node
                        }
                    }
                }

                // 将计算结果输出到扩展的 HashMap 中
                TrainStateClass.nextStoppingIndexHashMap.put(train.id, NESTnextStoppingIndex);
                // Published as the train left it after its own simulation, next to the computed
                // stopping index.
                TrainStateClass.nextPlatformIndexHashMap.put(train.id, nextPlatformIndex);



            }


            // 自定义速度加速度处理
            if (!world.method_8608() && TrainStateClass.CustomSpeedHashMap.containsKey(train.id)) {
                // These values apply once, to the server's train, and are then removed. Because
                // this runs after Train's own simulation, they override this tick's result.
                this.speed = TrainStateClass.CustomSpeedHashMap.get(train.id);
                TrainStateClass.CustomSpeedHashMap.remove(train.id);
            }
            // Like the speed override, a custom acceleration is consumed once and replaces this
            // tick's value.
            if (!world.method_8608() && TrainStateClass.CustomAccelHashMap.containsKey(train.id)) {
                this.accelerationConstant = TrainStateClass.CustomAccelHashMap.get(train.id);
                TrainStateClass.CustomAccelHashMap.remove(train.id);
            }


            // --- Detect nearby mechanical coupling ---
            // Use last car position as coupling endpoint.
            String myTailKey = train.id + "_position_" + (train.trainCars - 1) + "_" + train.spacing;
            // Keys take the form "<id>_position_<car>_<spacing>" written by getRoutePosition, so
            // this reads the last car's recorded point for the current spacing.
            class_243 myTail = TrainStateClass.trainPos.get(myTailKey);
            if (myTail == null) {
                // car position not yet sampled; skip coupling detection this tick
            } else {
                Long myMode = TrainStateClass.couplingMode.get(train.id);
                // Only a mode other than null, 0 or 1 starts a search; a pairing found below sets
                // the mode to 0, which ends further searches.
                if (myMode == null || myMode == 0L || myMode == 1L) {
                    // no coupling mode set or already coupled; no need to search
                } else {
                    String myPrefix = train.id + "_";
                    // Holds half the car spacing minus one, then its square. With spacing 20 that
                    // gives 9 and then 81, compared with method_1025 of the tail and the other
                    // point.
                    double thresholdSq = train.spacing / 2.0 - 1.0;
                    thresholdSq = thresholdSq * thresholdSq;

                    // Every recorded car point of every other train is checked, and the first
                    // qualifying partner ends the loop.
                    for (Map.Entry<String, class_243> e : TrainStateClass.trainPos.entrySet()) {
                        String key = e.getKey();
                        if (key.startsWith(myPrefix)) continue; // skip this train's own positions

                        class_243 other = e.getValue();
                        if (other == null) continue;
                        if (myTail.method_1025(other) <= thresholdSq) {
                            // The train id is the key text before the first underscore; keys with
                            // no leading id or a non-numeric prefix are skipped.
                            int underscore = key.indexOf('_');
                            if (underscore <= 0) continue;

                            long otherId;
                            try {
                                otherId = Long.parseLong(key.substring(0, underscore));
                            } catch (Exception ignored) {
                                continue;
                            }

                            Long otherMode = TrainStateClass.couplingMode.get(otherId);
                            // A partner qualifies only when it has a coupling mode other than 2.
                            // Both trains are then set to mode 0, and this train's pair entry is
                            // set to the other's id.
                            if (otherMode != null && otherMode != 2L) {
                                TrainStateClass.couplingMode.put(train.id, 0L);
                                TrainStateClass.couplingMode.put(otherId, 0L);
                                TrainStateClass.trainPairData.put(train.id, otherId);
                                break;
                            }
                        }
                    }
                }
            }

                // Pairing runs one way. The train holding a trainPairData entry writes its state
                // under the peer's id, and the peer reads it under its own id below.
                Long pairedTrainId = TrainStateClass.trainPairData.get(train.id);

                // --- State Synchronization (Data Maintenance) ---
                // Write current train's state to cache for the paired peer.
                if (pairedTrainId != null) {
                    // The container is created once and reused, so each tick overwrites the
                    // previous values instead of adding to them.
                    Map<String, Object> stateContainer = TrainStateClass.trainPairState.get(pairedTrainId);
                    if (stateContainer == null) {
                        stateContainer = new HashMap<>(8);
                        TrainStateClass.trainPairState.put(pairedTrainId, stateContainer);
                    }
                    // Populate current state for the peer
                    stateContainer.put("trainId", train.id);
                    stateContainer.put("speed", this.speed);                    // Current speed
                    stateContainer.put("doorTarget", this.doorTarget);          // Current door state
                    stateContainer.put("accelerationConstant", this.accelerationConstant);
                    stateContainer.put("nextStoppingIndex", this.nextStoppingIndex);
                    stateContainer.put("nextPlatformIndex", this.nextPlatformIndex);
                    stateContainer.put("railProgress", this.railProgress);
                    stateContainer.put("manualNotch", this.manualNotch);

                }

                // --- State Reception (Apply Synced Data) ---
                // If a peer exists, override local state with the peer's synced data
                Map<String, Object> stateContainer = TrainStateClass.trainPairState.get(train.id);
                // The reading train takes over the writer's speed, doors, acceleration, indices,
                // notch and rail progress wholesale. Casts unbox the types the writer stored, and
                // the values are whatever the writer wrote most recently.
                if (stateContainer != null) {
                    // Apply Speed
                    this.speed = (float) stateContainer.get("speed");

                    // Apply DoorTarget
                    this.doorTarget = (boolean) stateContainer.get("doorTarget");

                    this.accelerationConstant = (float) stateContainer.get("accelerationConstant");
                    this.nextStoppingIndex = (int) stateContainer.get("nextStoppingIndex");
                    this.nextPlatformIndex = (int) stateContainer.get("nextPlatformIndex");
                    manualNotch = (int) stateContainer.get("manualNotch");

                    // Sync Rail Progress
                    this.railProgress = (double) stateContainer.get("railProgress");


                }




            // Cleanup
            if (TrainStateClass.trainAllPositions.containsKey(train.id) & !train.isOnRoute()) {
                // The non-short-circuit & evaluates both sides; an entry is dropped once the train
                // is no longer on a route.
                TrainStateClass.trainAllPositions.remove(train.id);
            }

            if (!world.method_8608() && TrainStateClass.trainNotchAddSubManager.containsKey(train.id)) {

                // A queued delta is added once and then clamped: to -9..5 when a mod with id
                // manual_enchance is loaded, otherwise to -2..2. For example, notch 1 plus a
                // queued +3 gives 4, which becomes 2 without that mod.
                manualNotch += TrainStateClass.trainNotchAddSubManager.get(train.id);


                boolean manual_Enchance_isLoaded = FabricLoader.getInstance().isModLoaded("manual_enchance");

                if (manual_Enchance_isLoaded) {
                    if (manualNotch < -9) {
                        manualNotch = -9;

                    } else if (manualNotch > 5) {
                        manualNotch = 5;
                    }
                } else {
                    if (manualNotch < -2) {
                        manualNotch = -2;
                    } else if (manualNotch > 2) {
                        manualNotch = 2;
                    }
                }

                TrainStateClass.trainNotchAddSubManager.remove(train.id);

            }


            Integer notch=null;
            // Drains every queued notch event for this train. Only +1 and -1 change the notch;
            // other values are consumed without effect. The same clamp is reapplied after each
            // event.
            while (!world.method_8608() && (notch = ServerReceiver.pollNotch(train.id)) != null) {

                if(notch==1){
                    manualNotch++;
                } else if (notch==-1) {
                    manualNotch--;
                }

                boolean manual_Enchance_isLoaded = FabricLoader.getInstance().isModLoaded("manual_enchance");

                if (manual_Enchance_isLoaded) {
                    if (manualNotch < -9) {
                        manualNotch = -9;

                    } else if (manualNotch > 5) {
                        manualNotch = 5;
                    }
                } else {
                    if (manualNotch < -2) {
                        manualNotch = -2;
                    } else if (manualNotch > 2) {
                        manualNotch = 2;
                    }
                }



            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 覆盖原方法
     */
    @Overwrite(remap = false)
    public class_243 getRoutePosition(int car, int trainSpacing) {
        Train train = (Train) (Object) this;

        // Calculate true position of this car
        double tempRailProgressA = Math.max(getRailProgress(car, trainSpacing) - getModelZOffset() - trainSpacing * train.trainCars, 0);
        // B is the car's progress less the model offset; A is set back a further trainSpacing
        // times the car count. Both are floored at 0. For example, progress 100, offset 0, spacing
        // 10 and 4 cars give B=100 and A=60.
        double tempRailProgressB = Math.max(getRailProgress(car, trainSpacing) - getModelZOffset(), 0);

        // Return Position of Train Car B
        int indexB = train.getIndex(tempRailProgressB, false);

        // The point on the node holding that progress, measured from the node's start, which is
        // the previous node's cumulative distance (0 for the first node), then offset by
        // transportMode.railOffset.
        class_243 fixedPositionB =
                path.get(indexB).rail.getPosition(tempRailProgressB - (indexB == 0 ? 0 : distances.get(indexB - 1))).method_1031(0, transportMode.railOffset, 0);

        // Return Position of Train Car A
        int indexA = train.getIndex(tempRailProgressA, false);

        class_243 fixedPositionA =
                path.get(indexA).rail.getPosition(tempRailProgressA - (indexA == 0 ? 0 : distances.get(indexA - 1))).method_1031(0, transportMode.railOffset, 0);

        // Only A is stored under the car's key, which the coupling search and paired trains read;
        // B is stored for car 0 while the train is on a route.
        TrainStateClass.trainPos.put(train.id + "_position_" + car + "_" + trainSpacing, fixedPositionA);
        if (car == 0 & train.isOnRoute()) {
            TrainStateClass.trainAllPositions.put(train.id, fixedPositionB);
        }

        // CHECK IF THIS IS SYNCING TRAIN AND RELOCATE TO THE CORRECT POS
        if (TrainStateClass.trainPairState.containsKey(train.id)) {
            // A train holding a peer's state is drawn at the peer's stored A point for the same
            // car and spacing. If the peer has no entry under that key, its own B point is kept.
            Long trainId = (Long) TrainStateClass.trainPairState.get(train.id).get("trainId");
            return TrainStateClass.trainPos.getOrDefault(trainId + "_position_" + car + "_" + trainSpacing, fixedPositionB);
        }


        // Without peer state, B is the position used for the car.
        return fixedPositionB;
    }


    @Overwrite(remap = false)
    public float getRailSpeed(int railIndex) {
        Train train = (Train) (Object) this;

        // Any coupling mode above 0 returns this fixed value before a custom limit or the rail is
        // consulted.
        if (TrainStateClass.couplingMode.containsKey(train.id) && TrainStateClass.couplingMode.get(train.id) > 0) {
            return 0.06944445F;
        }

        // A per-train custom limit replaces the rail-based value entirely.
        if (TrainStateClass.CustomSpeedLimitHashMap.containsKey(train.id)) {
            return TrainStateClass.CustomSpeedLimitHashMap.get(train.id);
        }


        final RailType thisRail = path.get(railIndex).rail.railType;
        final float railSpeed;
        // A rail that allows acceleration gives its own maximum. Otherwise the previous rail's
        // maximum (if that rail accelerates) or the transport mode default is used, but never less
        // than the current speed, so such a rail does not slow the train. The first node uses
        // itself as the previous rail.
        if (thisRail.canAccelerate) {
            railSpeed = thisRail.maxBlocksPerTick;
        } else {
            final RailType lastRail = railIndex > 0 ? path.get(railIndex - 1).rail.railType : thisRail;
            railSpeed = Math.max(lastRail.canAccelerate ? lastRail.maxBlocksPerTick : RailType.getDefaultMaxBlocksPerTick(train.transportMode), speed);
        }

        return railSpeed;
    }


    /**
     * 是否应该进行速度修复
     * 检测 isCurrentlyManual() 是否为true
     * 同时检测 isOnRoute() 是否为true
     */
    private boolean shouldFixSpeed(Train train) {
        try {
            return train.isOnRoute() && train.isCurrentlyManual();
        } catch (Exception e) {
            return false; // 如果方法不存在或调用失败，假设列车不在路线上
        }
    }

    private float getATCSpeed(long id) {
        return TrainStateClass.CustomATCLimitHashMap.getOrDefault(id, null);
    }


}
