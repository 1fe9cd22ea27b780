/*
 * Extends each train's simulation with state shared through TrainStateClass. After simulateTrain,
 * on the non-client world (method_8608 false), it records rail indices, next stopping and platform
 * indices and one-shot speed and acceleration overrides. On every world it then detects coupling
 * when this train's stored tail lies close to another train's stored position, and exchanges
 * speed, door and notch state with a paired train. getRoutePosition is replaced so that it stores
 * per-car tail positions, which the coupling check and partners read, and returns the partner's
 * stored position when paired. getRailSpeed is replaced to apply a coupling crawl speed and custom
 * limits before the normal rail rules.
 */
package nest.addon.mtrante.patch.mixin.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtr.data.Depot;
import mtr.data.RailType;
import mtr.data.Train;
import mtr.data.TransportMode;
import mtr.path.PathData;

import nest.addon.mtrante.patch.TrainStateClass;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 补丁
 */
@Environment(EnvType.CLIENT)
@Mixin(Train.class)
public abstract class TrainMixin {

    @Shadow(remap = false)
    protected float speed;
    @Shadow(remap = false)
    protected boolean doorTarget;
    @Shadow(remap = false)
    protected int manualNotch;
    @Shadow(remap = false)
    @Final
    @Mutable
    protected List<PathData> path;
    @Shadow(remap = false)
    @Final
    @Mutable
    protected float accelerationConstant;
    @Shadow(remap = false)
    protected int nextPlatformIndex;
    @Shadow(remap = false)
    protected int nextStoppingIndex;
    @Shadow(remap = false)
    protected double railProgress;
    @Shadow(remap = false)
    protected long sidingId;
    @Shadow(remap = false)
    protected abstract boolean isRailBlocked(int index);
    @Shadow(remap = false)
    protected abstract double getRailProgress(int car, int trainSpacing);
    @Shadow(remap = false)
    protected boolean reversed;
    @Shadow(remap = false)
    @Final
    @Mutable
    protected List<Double> distances;
    @Shadow(remap = false)
    @Final
    @Mutable
    protected TransportMode transportMode;

    @Shadow(remap = false)
    protected abstract float getModelZOffset();

    @Unique private float airBrakePressure = 0F;
    @Unique private float airBrakeTarget = 0F;

    @Inject(method = "simulateTrain", at = @At("TAIL"))
    private void injectSimulateTrainTAIL(class_1937 world, float ticksElapsed, Depot depot, CallbackInfo callbackInfo) {
        // Stays 0 when no route is saved, or when no blocked rail is found and no platform index
        // applies; that 0 is what gets published.
        int NESTnextStoppingIndex = 0;

        try {
            Train self = (Train) (Object) this;

            if (!world.method_8608()) {
                // Rail index from getIndex for car 0, written to three maps: per siding, per train
                // and, when a route is saved, per route.
                int reverseRailIndex = self.getIndex(0, self.spacing, true);

                if (!TrainStateClass.trainPositionsSiding.containsKey(sidingId)) {
                    TrainStateClass.trainPositionsSiding.put(sidingId, new HashMap<>());
                }
                TrainStateClass.trainPositionsSiding.get(sidingId).put(self.id, reverseRailIndex);

                TrainStateClass.trainPathIndex.put(self.id, reverseRailIndex);

                // A train with no entry in routeIdSave keeps routeId 0, which skips both the
                // per-route map and the stopping scan.
                long routeId = 0;
                if (TrainStateClass.routeIdSave.containsKey(self.id)) {
                    routeId = TrainStateClass.routeIdSave.get(self.id);
                }

                if (routeId != 0) {
                    if (!TrainStateClass.trainPositions.containsKey(routeId)) {
                        TrainStateClass.trainPositions.put(routeId, new HashMap<>());
                    }
                    TrainStateClass.trainPositions.get(routeId).put(self.id, reverseRailIndex);

                    // 计算 nextStoppingIndex（第一个被阻塞的轨道索引 - 1）
                    for (int i = reverseRailIndex; i < path.size(); i++) {
                        // Until a blocked rail is hit, each pass sets the result to
                        // nextPlatformIndex when it lies inside the path. Example: start at rail
                        // 3, platform 8, rail 6 blocked: passes i = 3 and 4 set 8, then i = 5
                        // finds 6 blocked and the result becomes 5.
                        int checkIndex = i + 1;
                        if (isRailBlocked(checkIndex)) {
                            NESTnextStoppingIndex = checkIndex - 1;
                            break;
                        }

                        if ((nextPlatformIndex > 0 && nextPlatformIndex < path.size())) {
                            NESTnextStoppingIndex = nextPlatformIndex;
                        }
                    }
                }

                // Published on each non-client tick, even when no route is saved.
                TrainStateClass.nextStoppingIndexHashMap.put(self.id, NESTnextStoppingIndex);
                TrainStateClass.nextPlatformIndexHashMap.put(self.id, nextPlatformIndex);
            }


            if (!world.method_8608() && TrainStateClass.CustomSpeedHashMap.containsKey(self.id)){
                // One-shot override: the value is applied once and removed, so later ticks use it
                // only if a new value is put in the map.
                speed = TrainStateClass.CustomSpeedHashMap.get(self.id);
                TrainStateClass.CustomSpeedHashMap.remove(self.id);
            }


            if (!world.method_8608() && TrainStateClass.CustomAccelHashMap.containsKey(self.id)){
                // Same one-shot pattern as the speed override, for the acceleration constant.
                accelerationConstant = TrainStateClass.CustomAccelHashMap.get(self.id);
                TrainStateClass.CustomAccelHashMap.remove(self.id);
            }

            // === NEST 自动编组检测 ===
            String myTailKey = self.id + "_position_" + (self.trainCars - 1) + "_" + self.spacing;
            // Looks up the key in the format getRoutePosition writes, using the last car
            // (trainCars - 1), which gives this train's tail; detection waits until that position
            // has been stored.
            class_243 myTail = TrainStateClass.trainPos.get(myTailKey);

            if (myTail != null) {
                Long myMode = TrainStateClass.couplingMode.get(self.id);
                // No mode, mode 0 or mode 1 skips detection; any other mode, such as 2, searches
                // for a partner.
                if (myMode != null && myMode != 0L && myMode != 1L) {
                    String myPrefix = self.id + "_";
                    // Squared threshold matched against the squared result of method_1025; spacing
                    // 12 gives (6 - 1)² = 25.
                    double thrSq = ((self.spacing / 2.0) - 1.0) * ((self.spacing / 2.0) - 1.0);
                    // Every stored car position of other trains is compared, not only their heads;
                    // the prefix skips this train's own entries, and the other id is parsed from
                    // the text before the first underscore.
                    for (Map.Entry<String, class_243> ent : TrainStateClass.trainPos.entrySet()) {
                        String otherKey = ent.getKey();
                        if (otherKey.startsWith(myPrefix)) continue;
                        class_243 otherHead = ent.getValue();
                        if (otherHead == null) continue;
                        if (myTail.method_1025(otherHead) <= thrSq) {
                            int underscore = otherKey.indexOf('_');
                            if (underscore <= 0) continue;
                            long otherTrainId;
                            try {
                                otherTrainId = Long.parseLong(otherKey.substring(0, underscore));
                            } catch (Exception ex) {
                                continue;
                            }
                            Long theirMode = TrainStateClass.couplingMode.get(otherTrainId);
                            // A train with no mode or mode 2 is not accepted as a partner. On a
                            // match both trains drop to mode 0, only this train's pairing is
                            // recorded, and the loop stops at the first match.
                            if (theirMode == null || theirMode == 2L) {
                                continue;
                            }
                            // 仅更新本地状态
                            TrainStateClass.couplingMode.put(self.id, 0L);
                            TrainStateClass.couplingMode.put(otherTrainId, 0L);
                            TrainStateClass.trainPairData.put(self.id, otherTrainId);
                            break;
                        }
                    }
                }
            }
            // === END ===


            // 处理配对火车状态
            Long pairedTrainId = TrainStateClass.trainPairData.get(self.id);

            // This train writes its state into the map keyed by its partner's id, so the partner
            // picks it up in its own apply step below.
            if (pairedTrainId != null) {
                // 获取或创建配对火车的状态Map
                Map<String, Object> pairedState = TrainStateClass.trainPairState.get(pairedTrainId);
                if (pairedState == null) {
                    pairedState = new HashMap<>(8); // 预分配容量
                    TrainStateClass.trainPairState.put(pairedTrainId, pairedState);
                }

                // 更新状态数据
                pairedState.put("trainId", self.id);
                pairedState.put("speed", speed);
                pairedState.put("doorTarget", doorTarget);
                pairedState.put("accelerationConstant", accelerationConstant);
                pairedState.put("nextStoppingIndex", nextStoppingIndex);
                pairedState.put("nextPlatformIndex", nextPlatformIndex);
                pairedState.put("railProgress", railProgress);
                pairedState.put("manualNotch", manualNotch);
            }

            // 应用来自配对火车的状态
            Map<String, Object> thisState = TrainStateClass.trainPairState.get(self.id);
            if (thisState != null) {
                // Casts rely on the boxed types written above (Float, Boolean, Integer); a missing
                // key unboxes null and throws, which the catch prints. The stopping and platform
                // indices computed earlier in this tick are overwritten by the partner's values.
                speed = (float) thisState.get("speed");
                doorTarget = (boolean) thisState.get("doorTarget");
                accelerationConstant = (float) thisState.get("accelerationConstant");
                nextStoppingIndex = (int) thisState.get("nextStoppingIndex");
                nextPlatformIndex = (int) thisState.get("nextPlatformIndex");
                manualNotch = (int) thisState.get("manualNotch");
            }

            // Removes the car-0 position stored by getRoutePosition once the train is no longer on
            // a route.
            if (TrainStateClass.trainAllPositions.containsKey(self.id)&!self.isOnRoute()) {
                TrainStateClass.trainAllPositions.remove(self.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算车辆位置并记录车尾坐标；存在配对状态时返回配对列车对应车厢的记录坐标
     */
    @Overwrite(remap = false)
    public class_243 getRoutePosition(int car, int trainSpacing) {
        Train self = (Train) (Object) this;

        // before 和 after 的差别在于前者会多扣一次整列车长度
        // （用于获取车尾），后者获取车头
        double tempRailProgressA = Math.max(getRailProgress(car, trainSpacing) - getModelZOffset() - trainSpacing * self.trainCars, 0);
        double tempRailProgressB = Math.max(getRailProgress(car, trainSpacing) - getModelZOffset(), 0);

        // 车身坐标
        int indexB = self.getIndex(tempRailProgressB, false);
        // The offset along the chosen rail is the progress minus the cumulative distance up to the
        // previous rail (0 for the first rail); the resulting point is then raised by the
        // transport mode's rail offset.
        class_243 posB = path.get(indexB).rail.getPosition(tempRailProgressB - (indexB == 0 ? 0 : distances.get(indexB - 1))).method_1031(0, transportMode.railOffset, 0);

        // 车尾坐标
        int indexA = self.getIndex(tempRailProgressA, false);
        class_243 posA = path.get(indexA).rail.getPosition(tempRailProgressA - (indexA == 0 ? 0 : distances.get(indexA - 1))).method_1031(0, transportMode.railOffset, 0);

        // 存储车尾坐标
        TrainStateClass.trainPos.put(self.id + "_position_" + car + "_" + trainSpacing, posA);

        // 存储车身坐标
        if (car == 0 & self.isOnRoute()) TrainStateClass.trainAllPositions.put(self.id, posB);

        // 存在配对状态时使用配对列车记录的坐标
        if (TrainStateClass.trainPairState.containsKey(self.id)) {
            Map<String, Object> pairedState = TrainStateClass.trainPairState.get(self.id);
            Long pairedTrainId = (Long) pairedState.get("trainId");
            // The partner's stored value for this car and spacing is its shifted tail point posA.
            // If the partner has stored none, for example for a car beyond its length, this
            // train's own posB is returned.
            return TrainStateClass.trainPos.getOrDefault(pairedTrainId + "_position_" + car + "_" + trainSpacing, posB);
        }

        return posB;
    }

    @Overwrite(remap = false)
    public float getRailSpeed(int index) {
        Train self = (Train) (Object) this;
        if (TrainStateClass.couplingMode.containsKey(self.id)) {
            // Any positive coupling mode caps speed at 0.06944445 blocks per tick; at 20 ticks per
            // second that is about 1.39 blocks per second.
            if (TrainStateClass.couplingMode.get(self.id) > 0) {
                return 0.06944445f; // 编组模式下限速约 5 km/h
            }
        }

        // 存在自定义限速时直接使用
        if (TrainStateClass.CustomSpeedLimitHashMap.containsKey(self.id)) {
            // A custom limit takes precedence over rail types but not over coupling mode.
            return TrainStateClass.CustomSpeedLimitHashMap.get(self.id);
        }

        RailType thisRail = path.get(index).rail.railType;
        float railSpeed;

        if (thisRail.canAccelerate) {
            railSpeed = thisRail.maxBlocksPerTick;
        } else {
            // On a rail that cannot accelerate, the limit comes from the previous rail if that one
            // can accelerate, otherwise from the mode default, and it never drops below the
            // current speed. Index 0 treats the current rail as its own predecessor.
            final RailType lastRail = index > 0 ? path.get(index - 1).rail.railType : thisRail;
            railSpeed = Math.max(lastRail.canAccelerate ? lastRail.maxBlocksPerTick : RailType.getDefaultMaxBlocksPerTick(self.transportMode), speed);
        }

        return railSpeed;
    }

    private boolean shouldFixSpeed(Train train) {
        try {
            // An exception from either check counts as false.
            return train.isOnRoute() && train.isCurrentlyManual();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     *  获取 ATC 限速 Hash 数据
     */
    private float getATCSpeed(long id) {
        return TrainStateClass.CustomATCLimitHashMap.getOrDefault(id, null);
    }
}
