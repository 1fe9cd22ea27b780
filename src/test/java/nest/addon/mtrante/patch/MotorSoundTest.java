/*
 * Checks the motor sound model: how a manual notch becomes motor volume, how FloatSplines
 * interpolate and extrapolate, and how MotorData5 clamps volume and pitch. Every curve is built by
 * splines, which wraps one point map as a single curve, so index 0 is the only curve read.
 * motorVolume drives a whole BveTrainSound for one standing train, while the other tests call the
 * curve objects directly.
 */
package nest.addon.mtrante.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mtr.data.Train;
import mtr.data.TrainClient;
import mtr.sound.bve.BveTrainSound;
import mtr.sound.bve.MotorData5;
import mtr.sound.bve.MotorData5.FloatSplines;

import nest.addon.mtrante.TestGame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

class MotorSoundTest {
    @BeforeAll
    static void start() throws Exception {
        // Starts or fetches the shared test game once for the class; motorVolume plays into its
        // clientWorld.
        TestGame.get();
    }

    private static FloatSplines splines(Map<Float, Float> points) {
        // The TreeMap sorts the points by key, so callers may pass an unordered Map.of.
        return new FloatSplines(List.of(new TreeMap<>(points)));
    }

    /** The motor volume of a standing train of our own in that notch, with a volume curve of 1. */
    private static float motorVolume(int notch) throws Exception {
        final Train train = new Train(922, 0, 1, 20, new ArrayList<>(), new ArrayList<>(), 0.01F, true, 0);
        final TrainClient trainClient = new TrainClient(train, List.of()) {
            {
                manualNotch = notch;
            }
        };
        // Both curves are the constant 1, so the volume read back is the motor output itself: 0.8
        // at notch 2 and 0.16 at notch -2.
        final BveTrainSound sound = new BveTrainSound(trainClient, new MotorData5(splines(Map.of(0F, 1F)), splines(Map.of(0F, 1F))));
        sound.playNearestCar(TestGame.get().clientWorld, null, 0);
        assertEquals(1, sound.motorPitch);
        return sound.motorVolume;
    }

    @Test
    @DisplayName("motor output from the notch: power and braking both sound (|amp| / 500), -9 and 0 are silent")
    void motorOutputFromNotch() throws Exception {
        assertEquals(0.8F, motorVolume(2), 1e-6);
        assertEquals(1F, motorVolume(5), 1e-6);
        assertEquals(0.56F, motorVolume(-5), 1e-6);
        assertEquals(0.16F, motorVolume(-2), 1e-6);
        assertEquals(0F, motorVolume(-9));
        assertEquals(0F, motorVolume(0));
    }

    @Test
    @DisplayName("spline values: smoothstep between points, exact on a point, linear beyond the ends, one point or none")
    void splinesSmoothAndExtrapolate() {
        final FloatSplines splines = splines(Map.of(0F, 0F, 10F, 1F, 20F, 3F));
        // t = 0.25: 3t^2 - 2t^3 = 0.15625, where a straight line gives 0.25.
        assertEquals(0.15625F, splines.getValue(0, 2.5F), 1e-6);
        assertEquals(1F, splines.getValue(0, 10F));
        // Beyond the ends the outer segment's line continues: after 20 the slope is (3 - 1) / 10 =
        // 0.2, so 30 gives 3 + 0.2 × 10 = 5; before 0 the slope 0.1 gives -1 at -10.
        assertEquals(5F, splines.getValue(0, 30F), 1e-5);
        assertEquals(-1F, splines.getValue(0, -10F), 1e-6);
        assertEquals(7F, splines(Map.of(4F, 7F)).getValue(0, 100F));
        assertEquals(0F, splines(Map.of()).getValue(0, 1F));
    }

    @Test
    @DisplayName("motor volume clamped to 0..1 (0 when not positive), pitch never below 0")
    void volumeAndPitchClamped() {
        final MotorData5 loud = new MotorData5(splines(Map.of(0F, 3F)), splines(Map.of(0F, 1.5F)));
        assertEquals(1F, loud.getVolume(0, 5, 0.5F));
        // The third argument scales the curve value: 3 × 0.2 = 0.6 passes, while 3 × 0.5 = 1.5 is
        // clamped to 1.
        assertEquals(0.6F, loud.getVolume(0, 5, 0.2F), 1e-6);
        assertEquals(1.5F, loud.getPitch(0, 5, 1));
        final MotorData5 negative = new MotorData5(splines(Map.of(0F, -0.4F)), splines(Map.of(0F, -2F)));
        assertEquals(0F, negative.getVolume(0, 5, 1));
        assertEquals(0F, negative.getPitch(0, 5, 1));
    }
}
