/*
 * Checks the mod's web endpoints against the running test game over HTTP: train positions, the
 * reconstruction page, the traffic-control data and the traffic-control page. Train positions are
 * checked geometrically: onRails tests whether a point lies on the node polylines in PATHS.
 * Answers that must match live train state are requested inside game.call, so no tick runs between
 * reading the trains and building the answer. The reconstruction test joins a mocked browser and
 * Leaflet, the JSON of three endpoints and the page's inline scripts into one script. It runs that
 * script with node and parses the two lines it prints; the test is skipped where node is missing.
 */
package nest.addon.mtrante.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nest.addon.mtrante.TestGame;

import net.minecraft.class_243;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import standin.game.Game;

class WebPagesTest {
    /** Rail node x, z in path order: train 1 runs n0..n5, train 2 turns off through n6 and n7 (z = 8). */
    private static final Map<String, int[]> PATHS = Map.of("1", new int[]{0, 0, 600, 0}, "2", new int[]{0, 0, 100, 0, 160, 8, 240, 8, 300, 0, 600, 0});

    /**
     * Parses the body of a GET as a JSON object; a body that is not an object makes
     * getAsJsonObject throw.
     */
    private static JsonObject json(String path) throws Exception {
        return JsonParser.parseString(TestGame.http(path).body()).getAsJsonObject();
    }

    /** Whether (x, z) lies on the polyline of nodes xz. */
    private static boolean onRails(double x, double z, int... xz) {
        // Each step takes the segment from the pair at i - 2 to the pair at i, so xz must hold
        // whole pairs; with fewer than two pairs no segment is tried and the result is false.
        for (int i = 2; i < xz.length; i += 2) {
            final double dx = xz[i] - xz[i - 2], dz = xz[i + 1] - xz[i - 1];
            // t is where (x, z) projects onto the segment: 0 at its start, 1 at its end. For the
            // segment (100,0)-(160,8) and the point (130,4): t = (30*60 + 4*8) / (60*60 + 8*8) =
            // 1832 / 3664 = 0.5. A zero-length segment gives NaN, which fails every comparison, so
            // it is skipped.
            final double t = ((x - xz[i - 2]) * dx + (z - xz[i - 1]) * dz) / (dx * dx + dz * dz);
            // The small margins on t let a point exactly at either end count. The foot of the
            // projection must lie within 1e-6 of the point; in the example above that foot is
            // (130,4), at distance 0.
            if (t > -1e-9 && t < 1 + 1e-9 && Math.hypot(xz[i - 2] + t * dx - x, xz[i - 1] + t * dz - z) < 1e-6) return true;
        }
        return false;
    }

    @Test
    @DisplayName("/trainPositions gives both trains on their rails, last/next station and speed")
    void trainPositions() throws Exception {
        final Game game = TestGame.get();
        game.waitTicks(2);
        // Filled on the game thread inside call and read afterwards on the test thread. Keys are
        // strings so they match the JSON object keys.
        final Map<String, Float> speeds = new HashMap<>();
        // Asked from the game thread: no tick runs in between, so the answer and the trains agree.
        final JsonObject answer = game.call(() -> {
            game.railwayData.trains.forEach(train -> speeds.put(String.valueOf(train.id), train.getSpeed()));
            return json("/trainPositions");
        });
        // Only trains 1 and 2 are checked; any other train in the answer is ignored.
        for (String id : PATHS.keySet()) {
            final JsonArray position = answer.getAsJsonObject("trainPositions").getAsJsonArray(id);
            final double x = position.get(0).getAsDouble(), z = position.get(2).getAsDouble();
            assertEquals(65, position.get(1).getAsDouble(), id);
            assertTrue(onRails(x, z, PATHS.get(id)), id + " at " + position);
            // Compared as raw JSON text, so the answer must be a one-element array holding exactly
            // "Beta".
            assertEquals("[\"Beta\"]", answer.getAsJsonObject("trainsLastStation").get(id).toString(), id);
            // The expected next station depends on where the train is now: x = 50 expects
            // ["Alpha"], x = 250 expects ["Beta"].
            assertEquals("[\"" + (x < 100 ? "Alpha" : "Beta") + "\"]", answer.getAsJsonObject("trainsNextStation").get(id).toString(), id);
            // Compared exactly, with no tolerance; this only holds because both values were read
            // in the same tick.
            assertEquals(speeds.get(id), answer.getAsJsonObject("trainsSpeed").getAsJsonArray(id).get(0).getAsFloat(), id);
        }
    }

    @Test
    @DisplayName("/reconstruction page puts one marker per train at (-z, x), recoloured served train.png as icon, draws /data's stations and route, and asks route durations between neighbouring stations")
    void reconstruction() throws Exception {
        final Game game = TestGame.get();
        final HttpResponse<String> page = TestGame.http("/reconstruction");
        // A missing Content-Type header becomes "" and fails the check.
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        // A train of our own off the z = 0 line, so the sign of -z shows.
        game.call(() -> TrainStateClass.trainAllPositions.put(917L, new class_243(5, 65, 40)));
        final String positions;
        // The finally block removes train 917 even if the request throws, so later tests never see
        // it.
        try {
            positions = TestGame.http("/trainPositions").body();
        } finally {
            game.call(() -> TrainStateClass.trainAllPositions.remove(917L));
        }
        // Skips the test instead of failing it when node cannot be started. By this point the
        // positions have already been fetched with train 917 present.
        Assumptions.assumeTrue(nodeWorks(), "node is not installed");
        // The page's own inline scripts, run with stand-ins for the browser, Leaflet and fetch.
        final StringBuilder js = new StringBuilder("""
                const $any = new Proxy(function () {}, { get: (t, k) => k === Symbol.toPrimitive ? () => '' : k === 'toDataURL' ? type => 'data:' + type : $any, apply: () => $any, construct: () => $any });
                const $out = { markers: [], stations: [], routes: [], fetched: [] }, $log = console.log;
                console.log = () => {};
                const document = $any, alert = () => {}, setInterval = () => {};
                function Image() { setTimeout(() => { $out.image = this.src; this.onload(); }); }
                const L = new Proxy({
                  latLng: (lat, lng) => [lat, lng],
                  icon: options => options,
                  marker: (ll, options) => { const m = { ll, icon: options.icon.iconUrl, addTo: () => ($out.markers.push(m), m), setLatLng: l => { m.ll = l; }, bindPopup: t => { m.popup = t; } }; return m; },
                  circleMarker: ll => ($out.stations.push(ll), $any),
                  polyline: ll => ($out.routes.push(ll), $any)
                }, { get: (t, k) => t[k] || $any });
                """);
        // In the preamble above, $any absorbs every property read, call and construction.
        // L.marker, L.circleMarker and L.polyline record their arguments into $out. The three
        // bodies are embedded here as JS literals, so the page's requests can be answered without
        // a server.
        js.append("const $positions = ").append(positions).append(", $data = ").append(TestGame.http("/data").body()).append(", $route = ").append(TestGame.http("/route").body()).append(";\n");
        // Every requested URL is recorded. /trainPositions is answered with $positions, any
        // /route? URL with $route, and everything else with $data, each returned as text the way a
        // real response would be.
        js.append("const fetch = async url => ($out.fetched.push(url), { ok: true, text: async () => JSON.stringify(url.endsWith('/trainPositions') ? $positions : url.startsWith('/route?') ? $route : $data) });\n");
        // Only bare <script> tags without attributes match. The lazy group stops at the first
        // closing tag, so each block is taken separately, across newlines.
        final Matcher script = Pattern.compile("<script>([\\s\\S]*?)</script>").matcher(page.body());
        while (script.find()) js.append(script.group(1)).append('\n');
        // Then the boarding view of the route Alpha (id 1) to Beta (id 2).
        js.append("drawFromData($data);\nsetTimeout(async () => { $log(JSON.stringify($out)); $out.fetched = [];\n");
        // The 50 ms delay lets the zero-delay timeout from Image run first; that timeout records
        // $out.image and calls onload. The first $log line is then all of $out. fetched is cleared
        // so the second line holds only the route requests made by the boarding view. The page's
        // own console.log was silenced, so these are the only two lines.
        js.append("  await showBoardingSelectionsAndHighlightWithAutoAdjust(findRouteDetailedWithBlocked('1', '2', new Set())); $log(JSON.stringify($out.fetched.filter(url => url.startsWith('/route?')))); }, 50);\n");
        final String[] output = node(js.toString()).split("\n");
        // output[0] is the $out object and output[1] is the array of route URLs.
        final JsonObject out = JsonParser.parseString(output[0]).getAsJsonObject();

        final JsonObject trains = JsonParser.parseString(positions).getAsJsonObject().getAsJsonObject("trainPositions");
        // Train 917 must be in the answer, or the sign check on -z below would prove nothing.
        assertTrue(trains.has("1") && trains.has("2") && trains.has("917"), positions);
        assertEquals(trains.size(), out.getAsJsonArray("markers").size());
        for (Map.Entry<String, JsonElement> train : trains.entrySet()) {
            final JsonArray xyz = train.getValue().getAsJsonArray();
            // A marker is matched to its train by a popup whose text ends with '>' followed by the
            // id.
            final JsonObject marker = out.getAsJsonArray("markers").asList().stream().map(JsonElement::getAsJsonObject)
                    .filter(m -> m.get("popup").getAsString().endsWith(">" + train.getKey())).findFirst().orElseThrow();
            // The marker's latitude is -z and its longitude is x. For train 917 at (5, 65, 40)
            // that gives ll = [-40, 5].
            assertEquals(-xyz.get(2).getAsDouble(), marker.getAsJsonArray("ll").get(0).getAsDouble(), 1e-9, train.getKey());
            assertEquals(xyz.get(0).getAsDouble(), marker.getAsJsonArray("ll").get(1).getAsDouble(), 1e-9, train.getKey());
            // The mocked canvas toDataURL returns 'data:' + type, so a recoloured icon shows up as
            // exactly "data:image/png".
            assertEquals("data:image/png", marker.get("icon").getAsString(), train.getKey());
        }
        // The icon's image, beside the page, is served.
        assertEquals("image/png", TestGame.http("/" + out.get("image").getAsString()).headers().firstValue("Content-Type").orElse(""));
        // Alpha (x 80) and Beta (x 320) at z 0, and route 100 from one to the other.
        assertEquals("[[0,80],[0,320]]", out.get("stations").toString());
        // One polyline that joins both stations.
        assertEquals("[[[0,80],[0,320]]]", out.get("routes").toString());
        // The boarding view asks the route's duration from each station to the next one only.
        assertEquals("[\"/route?dimension=0&startStation=1&endStation=2\"]", output[1]);
    }

    /**
     * If node is not on the path, start throws IOException, and that counts as not working.
     */
    private static boolean nodeWorks() {
        try {
            return new ProcessBuilder("node", "--version").start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /**
     * Runs a script in node from a temporary file. stderr is merged into the output, so a script
     * error appears in the assertion message; the file is deleted in any case.
     */
    private static String node(String script) throws Exception {
        final Path file = Files.createTempFile("page", ".js");
        try {
            Files.writeString(file, script);
            final Process process = new ProcessBuilder("node", file.toString()).redirectErrorStream(true).start();
            // Reads until the process closes its output, decoding with the platform charset.
            // Reading before waitFor keeps a full pipe from blocking node.
            final String output = new String(process.getInputStream().readAllBytes()).trim();
            // Fails if node is still running after 20 seconds.
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, process.exitValue(), output);
            return output;
        } finally {
            Files.delete(file);
        }
    }

    /** A rail's ends [x1, y1, z1, x2, y2, z2] as x1, z1, x2, z2. */
    private static int[] xz(JsonArray rail) {
        // Drops the heights at indices 1 and 4.
        return new int[]{rail.get(0).getAsInt(), rail.get(2).getAsInt(), rail.get(3).getAsInt(), rail.get(5).getAsInt()};
    }

    @Test
    @DisplayName("/webctcAPI lists the 8 rails once with their ends and the occupied ones with their train")
    void webCtcApi() throws Exception {
        final Game game = TestGame.get();
        game.waitTicks(2); // rail occupancy left by anyone else's trains is gone after two ticks
        // Both answers come from the same tick, so the occupied rails and the train heads agree.
        final JsonObject[] answers = game.call(() -> new JsonObject[]{json("/webctcAPI?worldIndex=0"), json("/trainPositions")});
        final JsonObject rails = answers[0].getAsJsonObject("railData"), occupied = answers[0].getAsJsonObject("railOccupiedData");
        final Set<String> ends = new HashSet<>();
        for (Map.Entry<String, JsonElement> rail : rails.entrySet()) {
            final JsonArray r = rail.getValue().getAsJsonArray();
            // Both ends of every rail must be at height 64, compared as JSON text.
            assertEquals("64 64", r.get(1) + " " + r.get(4));
            final int[] e = xz(r);
            // Puts the end with the lower x first, so a rail's direction does not matter: a rail
            // stored from (60,0) to (0,0) becomes "0,0-60,0".
            ends.add(e[0] < e[2] ? e[0] + "," + e[1] + "-" + e[2] + "," + e[3] : e[2] + "," + e[3] + "-" + e[0] + "," + e[1]);
        }
        // Eight entries plus eight distinct normalised strings below mean that no rail is listed
        // twice.
        assertEquals(8, rails.size());
        // Five rails make the straight z = 0 line and three make the turn-off at z = 8.
        assertEquals(Set.of("0,0-60,0", "60,0-100,0", "100,0-300,0", "300,0-340,0", "340,0-600,0", "100,0-160,8", "160,8-240,8", "240,8-300,0"), ends);
        for (String id : PATHS.keySet()) {
            // The rail under each train's head is among the rails marked with its id.
            final JsonArray head = answers[1].getAsJsonObject("trainPositions").getAsJsonArray(id);
            // occupied maps a rail key to a train id. At least one rail carrying this train's id
            // must contain the train's head.
            assertTrue(occupied.entrySet().stream().anyMatch(o -> o.getValue().getAsString().equals(id) && onRails(head.get(0).getAsDouble(), head.get(2).getAsDouble(),
                    xz(rails.getAsJsonArray(o.getKey())))), id + " " + occupied);
        }
        // Every occupied entry must name a listed rail and one of the two known trains; this
        // depends on the two ticks waited above.
        assertTrue(occupied.entrySet().stream().allMatch(o -> rails.has(o.getKey()) && PATHS.containsKey(o.getValue().getAsString())));
    }

    @Test
    @DisplayName("/webctc serves the traffic-control page that polls /webctcAPI")
    void webCtcPage() throws Exception {
        final HttpResponse<String> page = TestGame.http("/webctc");
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        // The page must contain the exact fetch call and must read railOccupiedData from its
        // answer.
        assertTrue(page.body().contains("fetch('/webctcAPI?worldIndex=0'") && page.body().contains("data.railOccupiedData"));
    }
}
