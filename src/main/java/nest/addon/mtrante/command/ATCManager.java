/*
 * Registers an atc command with set and remove subcommands, open only to sources that pass the
 * method_9259(2) check. Both subcommands scan TrainStateClass.trainAllPositions for the entry with
 * the smallest method_1025 value from the source's method_9222 position. They hand that train ID
 * to ATCStateManager, which keeps the override in atcSpeedForce: set stores the given speed and
 * remove deletes the entry.
 */
package nest.addon.mtrante.command;

import com.mojang.brigadier.arguments.FloatArgumentType;

import java.util.Map;

import nest.addon.mtrante.atc.ATCStateManager;
import nest.addon.mtrante.patch.TrainStateClass;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2170;
import net.minecraft.class_243;

public class ATCManager {
    public static void register() {
        // The lambda runs only when Fabric fires command registration, so register() just queues
        // it and has to be called before that event.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
                dispatcher.register(
                        class_2170.method_9247("atc")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.method_9247("set")
                                        .then(class_2170.method_9244("speed", FloatArgumentType.floatArg())
                                                .executes(context -> {
                                                    class_243 playerPos = context.getSource().method_9222();
                                                    // floatArg() has no bounds, so negative or very
                                                    // large speeds are accepted and stored as given.
                                                    float speed = FloatArgumentType.getFloat(context, "speed");

                                                    // Pick the train nearest to the command source
                                                    double maxDistance = Double.MAX_VALUE;
                                                    // Stays null when trainAllPositions is empty;
                                                    // because the comparison is strict, equal distances
                                                    // keep the entry met first in iteration order.
                                                    Long id = null;
                                                    for (Map.Entry<Long, class_243> entry : TrainStateClass.trainAllPositions.entrySet()) {
                                                        double distance = playerPos.method_1025(entry.getValue());
                                                        if (distance < maxDistance) {
                                                            id = entry.getKey();
                                                            maxDistance = distance;
                                                        }
                                                    }
                                                    // When no train is found the result is 0, and no
                                                    // message is sent to the source.
                                                    if (id == null) return 0;
                                                    return setSpeed(id, speed);
                                                })
                                        )
                                ).then(class_2170.method_9247("remove")
                                    .executes(context -> {
                                        // Same nearest-train search as the set branch; remove
                                        // takes no speed argument.
                                        class_243 playerPos = context.getSource().method_9222();

                                        double maxDistance = Double.MAX_VALUE;
                                        Long id = null;
                                        for (Map.Entry<Long, class_243> entry : TrainStateClass.trainAllPositions.entrySet()) {
                                            double distance = playerPos.method_1025(entry.getValue());
                                            if (distance < maxDistance) {
                                                id = entry.getKey();
                                                maxDistance = distance;
                                            }
                                        }
                                        if (id == null) return 0;
                                        // A train without an override still gets result 1, because
                                        // removing a missing key leaves the map unchanged.
                                        return removeSpeed(id);
                                    }))
                );
        });
    }

    private static int removeSpeed(long id) {
        ATCStateManager.removeATCSpeedForce(id);
        return 1;
    }

    private static int setSpeed(long id, float speed) {
        // Overwrites any earlier override for the train, including the 0 written by
        // emergencyTrainStop.
        ATCStateManager.setATCSpeedForce(id, speed);
        return 1;
    }
}
