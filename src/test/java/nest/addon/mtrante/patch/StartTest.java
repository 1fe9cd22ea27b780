/*
 * Checks what the mod has set up at start inside the shared test game: the mixin audit, the config
 * file and its loader, the registered item, the pathdata_management command, the network receivers
 * and, on the client, the OpenAL listener that follows the player. Each check reads the running
 * game's state rather than starting anything, and each change made to the config file or the
 * player's position is undone in a finally.
 */
package nest.addon.mtrante.patch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import mtr.data.Train;

import nest.addon.mtrante.TestGame;
import nest.addon.mtrante.network.PacketIds;
import nest.addon.mtrante.patch.mixin.client.bve.TrainAccessor;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

import standin.game.Game;
import standin.host.MixinHost;

/** Server and client start: the host starts the mod as the loader does, with its mixins applied. */
class StartTest {
    @Test
    @DisplayName("server start writes the config, registers the item, commands and receivers")
    void serverStartWritesConfigRegistersItemCommandsAndReceivers() throws Exception {
        final Game game = TestGame.get();
        // Audit entries other than ERROR or FATAL are tolerated.
        assertTrue(MixinHost.audit().stream().noneMatch(problem -> problem.startsWith("ERROR") || problem.startsWith("FATAL")));
        assertTrue(TrainAccessor.class.isAssignableFrom(Train.class));
        final Path config = Path.of("config/mtr-ante-nest-patch.json");
        final String written = Files.readString(config);
        // The config written at start has server scripting switched off.
        assertFalse(JsonParser.parseString(written).getAsJsonObject().get("serverScriptingStatus").getAsBoolean());
        // A config cut short gives the default and is left as it is.
        try {
            Files.writeString(config, "{\"serverScriptingStatus\": true");
            assertFalse(NESTPatchConfig.load().serverScriptingStatus);
            assertEquals("{\"serverScriptingStatus\": true", Files.readString(config));
        } finally {
            // Writes back the text read above so later tests see the same config.
            Files.writeString(config, written);
        }
        assertSame(MTRANTENESTPatch.PATHDATA_CREATE_ITEM, class_2378.field_11142.method_10223(new class_2960("mtr-ante-nest-patch", "focus_rail_item")));
        // Any answer shows the command is registered; ID 1 is not known to it, hence the Invalid
        // ID reply.
        assertTrue(game.run("/pathdata_management get 1 dwellTime").get(0).contains("Invalid ID"));
        // The channels are taken by the mod's receivers.
        assertFalse(ServerPlayNetworking.registerGlobalReceiver(PacketIds.NOTCH, (server, player, handler, buf, sender) -> {}));
        assertFalse(ServerPlayNetworking.registerGlobalReceiver(SharedDataReceiver.CHANNEL_ID, (server, player, handler, buf, sender) -> {}));
        assertFalse(ClientPlayNetworking.registerGlobalReceiver(SharedDataReceiverClient.CHANNEL_ID, (client, handler, buf, sender) -> {}));
    }

    @Test
    @DisplayName("client start moves the 3D-audio listener with the player each tick")
    void clientStartMovesTheSoundListenerWithThePlayerEachTick() throws Exception {
        final Game game = TestGame.get();
        final class_243 start = game.player.pos;
        try {
            game.call(() -> game.player.pos = new class_243(12, 70, -4));
            // Two ticks give the client tick time to copy the new position into the listener.
            game.waitTicks(2);
            final float[] x = new float[1], y = new float[1], z = new float[1];
            AL10.alGetListener3f(AL10.AL_POSITION, x, y, z);
            assertArrayEquals(new float[]{12, 70, -4}, new float[]{x[0], y[0], z[0]});
        } finally {
            // Restores the starting position so other tests find the player where they expect.
            game.call(() -> game.player.pos = start);
        }
    }
}
