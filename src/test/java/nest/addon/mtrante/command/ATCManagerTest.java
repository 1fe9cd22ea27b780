/*
 * Drives /atc on the shared test game and checks that only the nearest train's forced speed
 * changes. It then restores the map entries it touched, because the game and its static state live
 * for the whole test run.
 */
package nest.addon.mtrante.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import nest.addon.mtrante.TestGame;
import nest.addon.mtrante.atc.ATCStateManager;
import nest.addon.mtrante.patch.TrainStateClass;

import net.minecraft.class_243;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import standin.game.Game;

class ATCManagerTest {
    @Test
    @DisplayName("/atc set stores a forced speed for the nearest train (2), /atc remove drops it")
    void atcSetAndRemove() throws Exception {
        final Game game = TestGame.get();
        game.waitTicks(2);
        // Train 2's prior value is put back in finally. Train 1's value is compared after set, to
        // show it was left alone.
        final Float before2 = game.call(() -> ATCStateManager.atcSpeedForce.get(2L));
        final Float before1 = game.call(() -> ATCStateManager.atcSpeedForce.get(1L));
        // A far train listed after train 2: the nearest, not the last, is taken.
        game.call(() -> TrainStateClass.trainAllPositions.put(903L, new class_243(5000, 65, 5000)));
        try {
            game.run("/atc set 3.5");
            assertEquals(3.5F, game.call(() -> ATCStateManager.atcSpeedForce.get(2L)));
            assertEquals(before1, game.call(() -> ATCStateManager.atcSpeedForce.get(1L)));
            assertFalse(game.call(() -> ATCStateManager.atcSpeedForce.containsKey(903L)));
            game.run("/atc remove");
            assertFalse(game.call(() -> ATCStateManager.atcSpeedForce.containsKey(2L)));
        } finally {
            game.call(() -> TrainStateClass.trainAllPositions.remove(903L));
            // Removes train 2's entry if it had none before; otherwise puts the old speed back.
            game.call(() -> before2 == null ? ATCStateManager.atcSpeedForce.remove(2L) : ATCStateManager.atcSpeedForce.put(2L, before2));
        }
    }
}
