/*
 * Client-side mixin that, at the start of every playNearestCar call on a BVE train sound,
 * overwrites the sound's motor current output with a value built from the train's manual notch and
 * speed. The notch is read through TrainAccessor. computeAmp maps the notch and speed to a signed
 * amperage. The size of that amperage is divided by MAX_AMP and capped at 1, so the sound always
 * receives a value between 0 and 1.
 */
package nest.addon.mtrante.patch.mixin.client.bve;

import mtr.data.TrainClient;
import mtr.sound.bve.BveTrainSound;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(BveTrainSound.class)
public abstract class BveTrainSoundMixin {

    @Shadow private float motorCurrentOutput;
    @Shadow private TrainClient train;
    @Unique private static final float MAX_AMP = 500.0F;

    @Inject(method = "playNearestCar", at = @At("HEAD"))
    private void injectMotorOutput(class_1937 world, class_2338 soundPos, int ridingIndex, CallbackInfo ci) {
        // With no train attached, motorCurrentOutput keeps whatever value it already had.
        if (train == null)
            return;
        int notch = ((TrainAccessor) (Object) train).getManualNotch();
        // Speed is multiplied by 20 before computeAmp compares it with its 1 and 1.25 thresholds.
        float speed = train.getSpeed() * 20f;
        float amp = computeAmp(notch, speed);
        // The sign is dropped, so braking and powering drive the sound alike; for example, notch
        // -3 gives -130, then 130 / 500 = 0.26.
        float normalized = Math.abs(amp) / MAX_AMP;
        if (normalized > 1.0F)
            normalized = 1.0F;

        // The write happens at HEAD, before the original method body, so that body sees this
        // value.
        this.motorCurrentOutput = normalized;
    }
    @Unique
    private float computeAmp(int notch, float speed) {
        // Positive notches are power and negative ones are brake. Notches 2 and 3 give 400 below
        // their speed threshold and 250 at or above it: notch 2 at 0.5 gives 400, and at 1.5 gives
        // 250. Notch 0, notch -9 and any unlisted notch such as 6 give 0.
        if (notch > 0) {
            switch (notch) {
                case 1: return 30f;
                case 2: return speed < 1f  ? 400f : 250f;
                case 3: return speed < 1.25f ? 400f : 250f;
                case 4: return 400f;
                case 5: return 500f;
            }
        } else if (notch < 0) {
            switch (notch) {
                case -1: return -20f;
                case -2: return -80f;
                case -3: return -130f;
                case -4: return -200f;
                case -5: return -280f;
                case -6: return -370f;
                case -7: return -460f;
                case -8: return -500f;
                case -9: return 0f;
            }
        }
        return 0f;
    }
}
