/*
 * Lets client code call the train's protected getRailSpeed by rail index, which runs the body that
 * TrainMixin overwrites.
 */
package nest.addon.mtrante.patch.mixin.client;

import mtr.data.Train;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(Train.class)
public interface TrainInvoker {

    @Invoker(value = "getRailSpeed", remap = false)
    float callGetRailSpeed(int index);
}
