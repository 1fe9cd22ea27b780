/*
 * After each client-side train simulation step, stores this train's route id list in a shared map
 * keyed by train id. When a pairing entry exists for this train, it then replaces its own route
 * list with a copy of the partner's stored list. Each train writes before it reads, so the list it
 * receives is whatever the partner wrote on its own most recent step; the order in which trains
 * are simulated decides whether that step belongs to this tick or the previous one.
 */
package nest.addon.mtrante.patch.mixin.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mtr.data.TrainClient;

import nest.addon.mtrante.patch.TrainStateClass;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 补丁
 * 使配对列车使用对方列车的路线数据
 */
@Environment(EnvType.CLIENT)
@Mixin(TrainClient.class)
public class TrainClientMixin {

    /**
     * The mixed-in train's own route list; the assignment below swaps the list object the train
     * holds.
     */
    @Shadow(remap = false)
    private List<Long> routeIds;

    @Inject(method = "simulateTrain", at = @At("TAIL"))
    private void simulateTrainMixin(class_1937 clientWorld, float ticksElapsed,
                          TrainClient.SpeedCallback manualNotch,
                          TrainClient.AnnouncementCallback setDestination,
                          TrainClient.AnnouncementCallback setRouteNumber,
                          CallbackInfo ci) {
        try {
            TrainClient self = (TrainClient) (Object) this;
            long thisTrainId = self.id;

            // 总是回写，改ArrayList直接覆盖
            TrainStateClass.allTrainRouteIds.put(thisTrainId, new ArrayList<>(routeIds));

            // 只有存在配对映射时才基于paired去拿
            if (TrainStateClass.trainPairState.containsKey(thisTrainId)) {
                Map<String, Object> pairedTrainData = TrainStateClass.trainPairState.get(thisTrainId);
                if (pairedTrainData.containsKey("trainId")) {
                    // The pairing map stores values as Object; this cast relies on TrainMixin
                    // putting the partner's long id, boxed as Long, under this key.
                    Long pairedTrainId = (Long) pairedTrainData.get("trainId");
                    // 仅当配对列车已有路线数据时
                    if (TrainStateClass.allTrainRouteIds.containsKey(pairedTrainId)) {
                        // 拷贝一份，避免共享同一个引用
                        routeIds = new ArrayList<>(TrainStateClass.allTrainRouteIds.get(pairedTrainId));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a value of the wrong type, is printed and the rest of the
            // simulation step is unaffected.
            e.printStackTrace();
        }
    }
}
