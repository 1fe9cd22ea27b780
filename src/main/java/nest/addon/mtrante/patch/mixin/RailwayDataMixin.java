/*
 * Gives read access to RailwayData's private rails map, keyed by class_2338 at two levels, and its
 * trainPositions list. CTCMainAPI casts RailwayData to this interface to read both.
 */
package nest.addon.mtrante.patch.mixin;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import mtr.data.Rail;
import mtr.data.RailwayData;

import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RailwayData.class)
public interface RailwayDataMixin {
    @Accessor(value = "rails", remap = false)
    Map<class_2338, Map<class_2338, Rail>> getRails();

    @Accessor(value = "trainPositions", remap = false)
    List<Map<UUID, Long>> getTrainPositions();
}
