/*
 * Server-side entry point that loads the config once when the class is first used. On
 * initialization it registers the commands, the path-point item, the data and notch packet
 * receivers, and two end-of-tick handlers. The first handler refreshes the list of allowed script
 * hashes. The second runs queued scripts, which ServerScripting accepts only when their hash is in
 * that list.
 */
package nest.addon.mtrante.patch;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import nest.addon.mtrante.command.ATCManager;
import nest.addon.mtrante.command.PathDataCreateCommand;
import nest.addon.mtrante.item.PathDataCreateItem;
import nest.addon.mtrante.network.ServerReceiver;
import nest.addon.mtrante.patch.io.FileHashCollector;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTRANTENESTPatch implements ModInitializer {
	public static final String MOD_ID = "mtr-ante-nest-patch";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * Loaded during class initialization, so the file is read before onInitialize runs and the
	 * reference is fixed afterwards.
	 */
	public static final ConfigKey config = NESTPatchConfig.load();
	public static ArrayList<String> registeredServerScriptHash;

	public static final class_1792 PATHDATA_CREATE_ITEM = new PathDataCreateItem(new class_1792.class_1793().method_7889(1));


	private static final Path ATC_CONFIG_PATH = FabricLoader.getInstance()
			.getConfigDir()
			.resolve(MOD_ID + "-atc.json");

    @Override
    public void onInitialize() {
        LOGGER.info("Starting MTR-ANTE NEST Patch [Main]");

		// Register commands /givepathdataitem, /pathdata_replace and /pathdata_management
		PathDataCreateCommand.register();
		// Register command /atc
		ATCManager.register();
		// Register PathData point placer
		class_2378.method_10230(class_2378.field_11142, new class_2960(MOD_ID, "focus_rail_item"), PATHDATA_CREATE_ITEM);
		// Register ATC responses
		SharedDataReceiver.register();
		// Register Notch receiver
		ServerReceiver.register();
		// Collect hashes of the allowed server scripts
		ServerTickEvents.END_SERVER_TICK.register(server -> {
					// Rescans the serverScripts directory, resolved against the working directory,
					// on every tick, so scripts added or removed there take effect without a
					// restart.
					try {
						registeredServerScriptHash = FileHashCollector.collectHashes(Paths.get("serverScripts"));
					} catch (IOException e) {
						LOGGER.error(String.valueOf(e));
					}
			});
		// Use ServerScripting class to handle server-side scripts
		ServerTickEvents.END_SERVER_TICK.register(ServerScripting::looping);
    }
}
