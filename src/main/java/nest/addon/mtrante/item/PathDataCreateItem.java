/*
 * Records start and end rail positions for path generation when the item is used on an MTR rail or
 * a steam-loco direct node block. The item's NBT carries a generation id under the mod's compound,
 * and that id selects an entry in the shared static map. The first use on an entry sets its start,
 * and every later use sets its end. Work happens only on the server; the client side and other
 * blocks fall through to the default result.
 */
package nest.addon.mtrante.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nest.addon.mtrante.patch.MTRANTENESTPatch;
import nest.addon.mtrante.patch.path.PathDataListGeneration;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

public class PathDataCreateItem extends class_1792 {
    // Used to generate paths for checking rail point placement
    public static Map<Long, PathDataListGeneration> pathDataListGenerationManager = new HashMap<>();

    public PathDataCreateItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 world = context.method_8045();
        class_2338 pos = context.method_8037();
        class_1657 player = context.method_8036();
        class_1799 stack = context.method_8041();
        class_2487 root = stack.method_7969();

        class_2680 state = world.method_8320(pos);
        class_2248 block = state.method_26204();
        class_2960 id = class_2378.field_11146.method_10221(block);

        // Compares the block's registry id, so only these two block types take a point; any other
        // block skips to the final return.
        if (id.equals(new class_2960("mtr", "rail")) || id.equals(new class_2960("mtrsteamloco", "direct_node"))) {
            try {
                if (!world.method_8608()) {
                    // Server-side operations

                    if (root == null || !root.method_10545(MTRANTENESTPatch.MOD_ID)) {
                        // Handle the case where the root or the MOD_ID key is missing
                        MTRANTENESTPatch.LOGGER.error("No ID exists in NBT");
                    } else {
                        // Access the root safely
                        Long generationId = root.method_10562(MTRANTENESTPatch.MOD_ID).method_10537("id");

                        // Now 'generationId' holds the ID value safely
                        if (pathDataListGenerationManager.containsKey(generationId)) {
                            // Once a start exists, every later use overwrites the end, so the
                            // latest clicked block wins.
                            if (!Objects.isNull(pathDataListGenerationManager.get(generationId).getStartingPos())) {
                                // Start position is already set, so set end position
                                pathDataListGenerationManager.get(generationId).setEndingPosition(pos);
                                Objects.requireNonNull(player).method_43496(class_2561.method_43470(String.format("Set endingPosition to (X=%s, Y=%s, Z=%s)", pos.method_10263(), pos.method_10264(), pos.method_10260())));
                            } else {
                                // Start position is not set, so initialize start position
                                pathDataListGenerationManager.get(generationId).setStartingPosition(pos);
                                Objects.requireNonNull(player).method_43496(class_2561.method_43470(String.format("Set startingPosition to (X=%s, Y=%s, Z=%s)", pos.method_10263(), pos.method_10264(), pos.method_10260())));

                            }
                            // Only a recorded position returns this result; missing NBT, an
                            // unknown id, the client side and caught exceptions all reach the
                            // final return.
                            return class_1269.field_5812;
                        } else {
                            MTRANTENESTPatch.LOGGER.error("The ID contained in the NBT is incorrect");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return class_1269.field_5814;
    }
}
