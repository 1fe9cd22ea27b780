/*
 * Round-trips the shared-data sender's packet helpers through the client readers and receivers,
 * and checks how a broadcast ATC limit table is parsed. Buffers are caught by sent, which swaps a
 * collecting receiver onto the sender's channel for one writer and then puts the mod's receiver
 * back. Other writes go through the mod's own receiver into ResponseProcess.allDataMap and are
 * read after two ticks. The data uses id 970 or the route name hbAtc, which forget removes after
 * each test so the shared game carries nothing over.
 */
package nest.addon.mtrante.patch;

import static nest.addon.mtrante.patch.SharedDataReceiverClient.*;
import static nest.addon.mtrante.patch.SharedDataSenderServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nest.addon.mtrante.TestGame;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import standin.game.Game;

/** The packet helpers and the packet layouts between SharedDataSenderServer and SharedDataReceiverClient. */
class PacketLayoutTest {
    final Game game = TestGame.get();

    PacketLayoutTest() throws Exception {
    }

    /** The packets a writer sends on SharedDataSenderServer.CHANNEL_ID, the mod's receiver set aside meanwhile. */
    List<class_2540> sent(Runnable writer) throws Exception {
        return game.call(() -> {
            final List<class_2540> sent = new ArrayList<>();
            // The mod's handler is taken out and kept for restoring; while it is out, packets on
            // this channel are only collected, not processed.
            final ClientPlayNetworking.PlayChannelHandler mod = ClientPlayNetworking.unregisterGlobalReceiver(SharedDataSenderServer.CHANNEL_ID);
            ClientPlayNetworking.registerGlobalReceiver(SharedDataSenderServer.CHANNEL_ID, (client, handler, buf, sender) -> sent.add(buf));
            try {
                writer.run();
            } finally {
                ClientPlayNetworking.unregisterGlobalReceiver(SharedDataSenderServer.CHANNEL_ID);
                ClientPlayNetworking.registerGlobalReceiver(SharedDataSenderServer.CHANNEL_ID, mod);
            }
            return sent;
        });
    }

    @AfterEach
    void forget() throws Exception {
        game.call(() -> {
            ResponseProcess.allDataMap.keySet().removeIf(key -> key.startsWith("970_"));
            return TrainStateClass.RouteSignalATCLimitSpeedHashMap.remove("hbAtc");
        });
    }

    @Test
    @DisplayName("writeStringVec3dMap, writeLongLongIntMap, writeLongLongMap read back by their readers")
    void packetHelpers() throws Exception {
        // A negative, a fractional and a large coordinate, so a lossy encoding of the doubles
        // would fail the equality.
        final Map<String, class_243> points = Map.of("a", new class_243(1, 2, 3), "b", new class_243(-4.5, 0, 1e9));
        assertEquals(points, readStringVec3dMap(sent(() -> writeStringVec3dMap(game.player, points)).get(0)));
        final Map<Long, Map<Long, Integer>> nested = Map.of(97L, Map.of(970L, 300, 971L, -1), 98L, Map.of());
        final Map<Long, Long> pairs = Map.of(970L, 971L, -5L, Long.MAX_VALUE);
        game.call(() -> {
            // These go through the mod's receiver, which files each map under the id and name
            // joined by an underscore, as the keys 970_hbNested and 970_hbPairs read below show.
            writeLongLongIntMap(game.player, "hbNested", 970, nested);
            writeLongLongMap(game.player, "hbPairs", 970, pairs);
            return null;
        });
        game.waitTicks(2);
        assertEquals(List.of(nested, pairs), game.call(() -> List.of(ResponseProcess.allDataMap.get("970_hbNested"), ResponseProcess.allDataMap.get("970_hbPairs"))));
    }

    @Test
    @DisplayName("writeComplexMap: every ValueType round-trips; an unsupported value throws and nothing is sent")
    void complexMap() throws Exception {
        final Map<Long, Map<String, Object>> map = Map.of(971L, Map.of("s", "x", "i", 300, "l", 1L << 40, "d", 2.5, "b", true, "v", new class_243(1, -2, 3)), 972L, Map.of());
        assertEquals(map, readComplexMap(sent(() -> writeComplexMap(game.player, map)).get(0)));
        // The writer throws before anything is sent, so the collected list stays empty; a Float is
        // not one of the accepted value types.
        assertEquals(List.of(), sent(() -> assertThrows(IllegalArgumentException.class, () -> writeComplexMap(game.player, Map.of(973L, Map.of("f", 1.5F))))));
    }

    void atcLimit(int pairs, boolean end) throws Exception {
        TrainScriptingTest.broadcast("=== START ATC LIMIT ===", buf -> {
            buf.method_10814("hbAtc").method_10814("=== BODY ===");
            // Each pair is an int index and the float i / 10, so pair 127 carries 12.7.
            for (int i = 0; i < pairs; i++) buf.writeInt(i).writeFloat(i / 10F);
            if (end) buf.writeInt(300);
        });
    }

    @Test
    @DisplayName("ATC limit broadcast: 128 pairs without 300 are read whole; a lone 300 replaces the table with an empty one")
    void atcLimitTable() throws Exception {
        game.call(() -> {
            atcLimit(128, false);
            assertEquals(128, TrainStateClass.RouteSignalATCLimitSpeedHashMap.get("hbAtc").size());
            assertEquals(12.7F, TrainStateClass.RouteSignalATCLimitSpeedHashMap.get("hbAtc").get(127));
            // Zero pairs followed by the trailing 300 leave an empty table in place of the
            // 128-entry one.
            atcLimit(0, true);
            assertEquals(Map.of(), TrainStateClass.RouteSignalATCLimitSpeedHashMap.get("hbAtc"));
            return null;
        });
    }
}
