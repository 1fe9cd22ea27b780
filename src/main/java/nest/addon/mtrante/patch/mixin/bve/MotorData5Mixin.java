/*
 * Post-processes the volume and pitch computed by the BVE motor sound data. Both injectors run
 * when getVolume and getPitch return, read the returned float and replace it with a clamped value.
 * Volume is kept within 0 to 1 and pitch is kept at or above 0.
 */
package nest.addon.mtrante.patch.mixin.bve;

import mtr.sound.bve.MotorData5;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * <p><b>作用：</b>对 {@link MotorData5} 的音量和音高计算结果进行后处理。</p>
 */
@Mixin(MotorData5.class)
public abstract class MotorData5Mixin {

    @Inject(method = "getVolume", at = @At("RETURN"), cancellable = true, remap = false)
    private void afterGetVolume(int index, float speed, float volumeMultiplier, CallbackInfoReturnable<Float> cir) {
        // Runs after the original body, so the multiplier passed to getVolume has already been
        // applied to the value read here.
        float originalVolume = cir.getReturnValueF();
        float newVolume = applyVolumeCurve(originalVolume, speed);
        cir.setReturnValue(newVolume);
    }

    @Inject(method = "getPitch", at = @At("RETURN"), cancellable = true, remap = false)
    private void afterGetPitch(int index, float speed, float pitchMultiplier, CallbackInfoReturnable<Float> cir) {
        float originalPitch = cir.getReturnValueF();
        float newPitch = applyPitchCurve(originalPitch, speed);
        cir.setReturnValue(newPitch);
    }

    /**
     * 音量处理：非正值归零，其余限制在 0 到 1 之间
     */
    private static float applyVolumeCurve(float originalVolume, float speed) {
        // Input of zero or below, such as -0.3, returns 0 before any clamping; 1.4 becomes 1 and
        // 0.6 passes through unchanged.
        if (originalVolume <= 0) return 0F;

        float normalized = Math.min(originalVolume, 1.0f);

        // 确保不超过最大值
        return Math.max(0, Math.min(normalized, 1.0f));
    }

    /**
     * 音高处理：不低于 0
     */
    private static float applyPitchCurve(float originalPitch, float speed) {
        float minPitch = 0.0f;

        // A negative pitch such as -0.5 becomes 0; positive values pass unchanged.
        return Math.max(originalPitch, minPitch);
    }
}
