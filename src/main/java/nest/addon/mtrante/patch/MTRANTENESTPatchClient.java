/*
 * Client entry point that registers the client-side receiver for shared train data and the 3D PCM
 * audio streaming.
 */
package nest.addon.mtrante.patch;

import nest.addon.mtrante.patch.audio.Pcm3DAudio;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class MTRANTENESTPatchClient implements ClientModInitializer {
	/**
	 * Uses the same id string as the server entry point, so both log under one logger name.
	 */
	public static final String MOD_ID = "mtr-ante-nest-patch";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitializeClient() {
		LOGGER.info("Starting MTR-ANTE NEST Patch [Client]");

		// Register ATC client
		SharedDataReceiverClient.register();

		// Register 3D audio streaming
		Pcm3DAudio.register();
	}
}
