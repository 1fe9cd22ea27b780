/*
 * Checks three helpers on the shared game's railway: emergencyDepotList.findPath builds a path for
 * a list of depot ids, SearchPath.generateDefaultPath finds a path between two nodes, and
 * ServerNetwork adds and drops server receivers. The nodes N0 to N4 lie on one line at y 64 and
 * must match rails already present in the test world. The path checks run on the game thread
 * through game.call.
 */
package nest.addon.mtrante.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mtr.data.Rail;
import mtr.data.RailwayData;
import mtr.data.TransportMode;
import mtr.path.PathData;

import nest.addon.mtrante.TestGame;
import nest.addon.mtrante.patch.mixin.RailwayDataMixin;
import nest.addon.mtrante.patch.serverScripting.ServerNetwork;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import standin.game.Game;

class PathHelpersTest {
    private static final class_2338 N0 = new class_2338(0, 64, 0), N1 = new class_2338(60, 64, 0), N2 = new class_2338(100, 64, 0);
    private static final class_2338 N3 = new class_2338(300, 64, 0), N4 = new class_2338(340, 64, 0);

    @Test
    @DisplayName("emergencyDepotList.findPath, SearchPath.generateDefaultPath, ServerNetwork register/unregister")
    void pathHelpers() throws Exception {
        final Game game = TestGame.get();
        game.call(() -> {
            final RailwayData data = game.railwayData;
            final Map<class_2338, Map<class_2338, Rail>> rails = ((RailwayDataMixin) data).getRails();
            // Depot 100 gives the rails N1-N2, N2-N3 and N3-N4; the middle rail carries saved id
            // 0, the outer ones 11 and 12.
            final List<PathData> path = emergencyDepotList.findPath(List.of(100L), data.dataCache, rails, 0);
            assertEquals(List.of(data.getRail(N1, N2), data.getRail(N2, N3), data.getRail(N3, N4)), path.stream().map(pathData -> pathData.rail).toList());
            assertEquals(List.of(11L, 0L, 12L), path.stream().map(pathData -> pathData.savedRailBaseId).toList());
            assertTrue(emergencyDepotList.findPath(List.of(999L), data.dataCache, rails, 0).isEmpty());

            // From N2 to N1 the path is the single N1-N2 rail, tagged with the id 5 given to
            // SearchPath; from N0 to N2 it is empty.
            final List<PathData> direct = new SearchPath(5, TransportMode.TRAIN, N2, N1).generateDefaultPath(rails);
            assertEquals(List.of(data.getRail(N1, N2)), direct.stream().map(pathData -> pathData.rail).toList());
            assertEquals(5, direct.get(0).savedRailBaseId);
            assertTrue(new SearchPath(6, TransportMode.TRAIN, N0, N2).generateDefaultPath(rails).isEmpty());
            return null;
        });

        final class_2960 channel = new class_2960("mtr-ante-nest-patch-test", "probe");
        final List<Integer> received = new ArrayList<>();
        ServerNetwork.register((server, player, handler, buf, sender) -> received.add(buf.readInt()), channel);
        try {
            game.call(() -> {
                ClientPlayNetworking.send(channel, new class_2540(Unpooled.buffer().writeInt(42)));
                // Dropped between the two sends in one call, so only 42 reaches the list.
                ServerNetwork.unregister(channel);
                ClientPlayNetworking.send(channel, new class_2540(Unpooled.buffer().writeInt(43)));
                return null;
            });
        } finally {
            // Unregistering again in finally keeps the test channel from outliving a failed call.
            ServerNetwork.unregister(channel);
        }
        assertEquals(List.of(42), received);
    }
}
