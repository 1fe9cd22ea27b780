/*
 * Accessor mixin that exposes Train's private manualNotch, so client code can read it by casting a
 * train to this interface.
 */
package nest.addon.mtrante.patch.mixin.client.bve;

import mtr.data.Train;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(value = Train.class, remap = false)
public interface TrainAccessor {
    @Accessor("manualNotch")
    int getManualNotch();
}
