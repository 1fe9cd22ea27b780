/*
 * Adds a simple traction and braking model that runs after Train.simulateTrain while the train is
 * manual, changing speed by one step per call from the manual notch. Positive notches map to a
 * current that falls linearly with speed and is turned into acceleration. Negative notches combine
 * a regenerative part with an air-brake part whose per-train pressure moves toward the shortfall
 * by at most 0.02 per call. lastAmp is static, so all trains share it, and it holds the value set
 * by whichever train ran last.
 */
package nest.addon.mtrante.patch.mixin;

import mtr.data.Depot;
import mtr.data.Train;

import net.minecraft.class_1937;
import net.minecraft.class_3532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Train.class)
public abstract class TrainPhysicsMixin {

    @Shadow(remap = false)
    private float speed;

    @Shadow(remap = false)
    private int manualNotch;
    @Shadow(remap = false)
    private boolean isCurrentlyManual;

    /**
     * Pressure in 0..1, kept per train instance; a pressure of 1 gives the full 0.25 air
     * deceleration.
     */
    @Unique
    private float airBrakePressure = 0.0f; // 空气制动压力 (0-1)

    @Unique
    private static float lastAmp = 0.0f;

    @Inject(method = "simulateTrain", at = @At("TAIL"))
    private void injectPhysics(class_1937 world, float ticksElapsed, Depot depot, CallbackInfo ci) {

        // Only manual trains are affected; ticksElapsed is not used, so each call applies one
        // fixed step.
        if (isCurrentlyManual) {
            float currentSpeed = speed;
            int notch = manualNotch;

            // 电制动 (Notch < 0)
            if (notch < 0) { // <0表示制动
                handleBrake(currentSpeed, notch);

            } else if (notch > 0) { // >0表示牵引
                handlePower(currentSpeed, notch);

            } else { // notch == 0 (惰行)
                // 清零 lastAmp
                lastAmp = 0.0f;
            }
        }
    }


    // 电力加速处理方法
    @Unique
    private void handlePower(float currentSpeed, int notch) {
        // 1. 根据节点设置基础牵引电流 (Amps, 正值)
        float amp = notchToPowerAmp(notch, currentSpeed);

        // Current falls linearly to zero at speed 2.0 and is floored at 0 above it. For example,
        // notch 4 at speed 0.5 gives 400×0.75=300, so the speed rises by 300×5e-7=0.00015.
        float maxSpeed = 2.0f; // 最大速度
        float speedRatio = currentSpeed / maxSpeed;
        amp = amp * (1.0f - speedRatio); // 随速度线性递减

        if (amp < 0) amp = 0.0f; // 速度过高时停止加速

        // 2. 计算加速度（基于电流）
        float accel = amp * 5e-7f;

        // 3. 计算新速度
        float newSpeed = currentSpeed + accel;

        // 4. 应用修改
        speed = newSpeed;

        // 5. 存储当前电流
        lastAmp = amp;

        // 6. 整备空气制动（消除残留压力）
        updateAirBrake(0.0f, 1.0f);
    }

    // 电力节点到加速电流的映射
    @Unique
    private float notchToPowerAmp(int notch, float speed) {
        // Notches 2 and 3 drop from 400 to 250 at speeds from 1.0 and 1.25 respectively; notches
        // outside 1..5 give no current.
        switch (notch) {
            case 1: return 30.0f;
            case 2: return speed < 1.0f ? 400.0f : 250.0f;
            case 3: return speed < 1.25f ? 400.0f : 250.0f;
            case 4: return 400.0f;
            case 5: return 500.0f;  // Manual Enchance模组限制
            default: return 0.0f;
        }
    }

    @Unique
    private void handleBrake(float currentSpeed, int notch) {
        // 1. 获取目标总减速度 (正值)
        float targetDecel = notchToTargetDecel(notch);

        // 2. 计算当前速度下的电制动减速度
        float regenDecel = computeRegenDecel(currentSpeed, notch);

        // 3. 计算空气制动需求 (不足的减速度由空气制动补偿)
        float airNeeded = targetDecel - regenDecel;
        // Regen covers what it can and air is asked for the rest. For example, notch -4 at speed
        // 0.5 has a target of 0.08 and regen of 200×5e-7=0.0001, so 0.0799 is requested from air.
        if (airNeeded < 0) airNeeded = 0;
        updateAirBrake(airNeeded, 1);

        // 4. 计算空气制动减速度 (使用最大效果值)
        float maxAirDecel = 0.25f; // 最大空气制动减速度
        // Uses the pressure after this call's update, so the air part builds over calls; starting
        // from 0 pressure, the first call adds at most 0.02×0.25=0.005.
        float actualAirDecel = airBrakePressure * maxAirDecel;

        // 5. 总减速度 = 电制动 + 空气制动
        float totalDecel = regenDecel + actualAirDecel;

        // 6. 应用减速度
        float newSpeed = currentSpeed - totalDecel;
        // Speed is floored at 0, so braking stops the train without reversing it.
        if (newSpeed < 0) {
            newSpeed = 0;
        }

        // 7. 更新速度
        speed = newSpeed;
    }

    // 目标减速度映射
    @Unique
    private float notchToTargetDecel(int notch) {
        switch (notch) {
            case -9:
                return 0.30f;  // 紧急制动
            case -8:
                return 0.20f;  // 手动最大常用
            case -7:
                return 0.17f;
            case -6:
                return 0.14f;
            case -5:
                return 0.11f;
            case -4:
                return 0.08f;
            case -3:
                return 0.06f;
            case -2:
                return 0.04f;
            case -1:
                return 0.02f;
            default:
                return 0.00f;
        }
    }

    // 计算电制动减速度
    @Unique
    private float computeRegenDecel(float currentSpeed, int notch) {
        // Notch -9 takes its whole 0.30 target from air.
        if (notch == -9) return 0; // 紧急制动不产生再生制动

        float regenAmp = notchToRegenAmp(notch);
        if (regenAmp >= 0) return 0; // 无制动电流时无再生制动

        // 反电势计算 (Amps -> decel)
        float regenDecel = -regenAmp * 5e-7f; // 负电流对应正减速度

        // 低于截止速度时按比例降低再生制动
        float safetyCutoff = 0.15f;
        // Below 0.15, regen scales down linearly; for example, speed 0.075 halves it, and speed 0
        // removes it.
        if (currentSpeed < safetyCutoff) {
            float ratio = currentSpeed / safetyCutoff;
            regenDecel *= ratio;
        }

        // Only reached when regen current is negative, so at -9 or zero current the previous
        // lastAmp is kept.
        lastAmp = regenAmp;
        return regenDecel;
    }

    // 再生制动电流映射 (A)
    @Unique
    private float notchToRegenAmp(int notch) {
        switch (notch) {
            case -9:
                return 0;      // 紧急制动不产生再生制动
            case -8:
                return -500;   // 手动最大可用
            case -7:
                return -460;
            case -6:
                return -370;
            case -5:
                return -280;
            case -4:
                return -200;
            case -3:
                return -130;
            case -2:
                return -80;
            case -1:
                return -20;
            default:
                return 0;
        }
    }

    // 更新空气制动模拟 (0-1)
    @Unique
    private void updateAirBrake(float airDecelTarget, float airResponseScale) {
        // 将目标减速度转换为压力 (0-1)
        float maxAirDecel = 0.25f; // 最大空气制动减速度
        // The requested deceleration is divided by 0.25 to give a pressure and limited to 0..1;
        // for example, 0.0799 gives about 0.32.
        float targetPressure = airDecelTarget / maxAirDecel;
        targetPressure = class_3532.method_15363(targetPressure, 0.0f, 1.0f);

        // 渐近响应
        float responseRate = 0.02f * airResponseScale;
        // Pressure moves toward the target by at most responseRate per call from either side.
        // handlePower passes 0, so applying power releases pressure 0.02 per call.
        if (airBrakePressure < targetPressure) {
            airBrakePressure = Math.min(airBrakePressure + responseRate, targetPressure);
        } else {
            airBrakePressure = Math.max(airBrakePressure - responseRate, targetPressure);
        }
    }


}
