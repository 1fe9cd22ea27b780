// Stand-in for the railway mod (MTR; not served by any registry here): a train's BVE sound. Each call works out the
// motor's volume and pitch for the car nearest the listener (the sound engine would play them).
package mtr.sound.bve;

import mtr.data.TrainClient;

import net.minecraft.class_1937;
import net.minecraft.class_2338;

public class BveTrainSound {
    private TrainClient train;
    private final MotorData5 motorData;
    private float motorCurrentOutput;
    public float motorVolume, motorPitch;

    public BveTrainSound(TrainClient train, MotorData5 motorData) {
        this.train = train;
        this.motorData = motorData;
    }

    public void playNearestCar(class_1937 world, class_2338 soundPos, int ridingIndex) {
        final float speedMetersPerSecond = train.getSpeed() * 20;
        motorVolume = motorData.getVolume(0, speedMetersPerSecond, motorCurrentOutput);
        motorPitch = motorData.getPitch(0, speedMetersPerSecond, 1);
    }
}
