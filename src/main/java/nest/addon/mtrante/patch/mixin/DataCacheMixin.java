/*
 * Exposes DataCache's private platformIdToStation map to code that casts a DataCache to this
 * interface.
 */
package nest.addon.mtrante.patch.mixin;

import java.util.Map;

import mtr.data.DataCache;
import mtr.data.Station;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DataCache.class)
public interface DataCacheMixin {
	@Accessor(value = "platformIdToStation", remap = false)
	Map<Long,Station> getPlatformIdToStation();
}
