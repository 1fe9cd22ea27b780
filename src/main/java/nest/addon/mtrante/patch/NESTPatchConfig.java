package nest.addon.mtrante.patch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class NESTPatchConfig {

	private static final Path CONFIG_PATH = FabricLoader.getInstance()
			.getConfigDir()
			.resolve(MTRANTENESTPatch.MOD_ID + ".json");

	private static final Gson GSON = new GsonBuilder()
			.setPrettyPrinting()
			.create();

	// Reads the config, or returns a default one if it cannot be read; the default is written only
	// where no config file exists, so an unreadable one is kept
	public static ConfigKey load() {
		try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
			return GSON.fromJson(reader, ConfigKey.class);
		} catch (IOException | JsonParseException e) {
			e.printStackTrace();
			if (Files.exists(CONFIG_PATH)) return new ConfigKey(false);

			try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
				ConfigKey configKey = new ConfigKey(
						false
				);
				GSON.toJson(configKey, writer);
				return configKey;
			}catch (IOException f) {
				throw new RuntimeException(f);
			}
		}

	}

}
