/*
 * Intercepts mouse wheel input on the client. While the player holds the mtr:driver_key item, is
 * not sneaking and rides a train in manual mode, each wheel event becomes a one-step notch change
 * for that train instead of normal scrolling. The change is sent through SharedDataSender with a
 * rising sequence number, also stored locally in TrainStateClass, and the scroll event is
 * cancelled.
 */
package nest.addon.mtrante.patch.mixin.client;

import mtr.client.ClientData;
import mtr.data.TrainClient;

import nest.addon.mtrante.patch.SharedDataSender;
import nest.addon.mtrante.patch.TrainStateClass;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 鼠标滚轮网络共享补丁
 */
@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public class MouseScrollMixin {

    /**
     * Static, so one counter is shared by all instances; it is only ever incremented, giving each
     * forwarded step a larger sequence number than the one before.
     */
    private static long notchSequence = 0L;

    @Inject(method = "onMouseScroll", at = @At("HEAD"), cancellable = true)
    private void onScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        // Horizontal-only scrolling has no vertical component and is left to the normal handler.
        if (vertical == 0) return;

        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null) return;

        if (player.method_5715()) return;

        class_1799 stack = player.method_6047();
        class_2960 id = class_2378.field_11142.method_10221(stack.method_7909());
        if (id == null || !id.toString().equals("mtr:driver_key")) {
            return;
        }

        for (TrainClient train : ClientData.TRAINS) {
            if (train.isPlayerRiding(player) && train.isCurrentlyManual()) {
                notchSequence++;
                // Scrolling up (positive vertical) sends -1 and scrolling down sends +1, whatever
                // the scroll magnitude.
                int value = vertical > 0 ? -1 : 1;
                SharedDataSender.sendNotch(train.id, notchSequence, value);
                TrainStateClass.trainNotchAddSubManager.put(train.id, value);
                // Cancelling at HEAD keeps the vanilla handler from acting on this scroll; only
                // the first matching train receives the step.
                ci.cancel();
                return;
            }
        }
    }
}
