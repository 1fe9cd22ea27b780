// Stand-in for the game's saved world (part of the game stand-in): reads the JSON world file that
// the README describes into the railway data of the server world.
package standin.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtr.data.Depot;
import mtr.data.Platform;
import mtr.data.Rail;
import mtr.data.RailType;
import mtr.data.RailwayData;
import mtr.data.Route;
import mtr.data.Station;
import mtr.data.Train;
import mtr.data.TransportMode;
import mtr.path.PathData;

import net.minecraft.class_2338;
import net.minecraft.class_243;

/**
 * The world comes from one JSON file, unlike the game, which saves its worlds as NBT region files
 * in the save folder.
 */
public record WorldFile(JsonObject json, Map<String, class_2338> nodes, Map<Train, Long> depots) {
    public static WorldFile load(Path file, RailwayData data) throws IOException {
        final JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        final WorldFile world = new WorldFile(json, new HashMap<>(), new HashMap<>());
        json.getAsJsonObject("nodes").entrySet().forEach(node -> world.nodes.put(node.getKey(), world.pos(node.getValue().getAsJsonArray())));
        for (JsonElement element : json.getAsJsonArray("rails")) {
            final JsonArray rail = element.getAsJsonArray();
            data.addRail(world.node(rail.get(0)), world.node(rail.get(1)), RailType.valueOf(rail.get(2).getAsString()));
        }
        for (JsonObject station : world.list("stations")) {
            final Station newStation = new Station(station.get("id").getAsLong(), station.get("name").getAsString(), station.get("x").getAsInt(), station.get("z").getAsInt(), station.get("color").getAsInt());
            data.dataCache.stationIdMap.put(newStation.id, newStation);
        }
        for (JsonObject platform : world.list("platforms")) {
            final JsonArray ends = platform.getAsJsonArray("nodes");
            final Platform newPlatform = new Platform(platform.get("id").getAsLong(), TransportMode.TRAIN, world.node(ends.get(0)), world.node(ends.get(1)), platform.get("dwellTime").getAsInt());
            data.dataCache.platformIdMap.put(newPlatform.id, newPlatform);
            data.dataCache.platformIdToStation.put(newPlatform.id, data.dataCache.stationIdMap.get(platform.get("station").getAsLong()));
        }
        for (JsonObject route : world.list("routes")) {
            final Route newRoute = new Route(route.get("id").getAsLong(), route.get("name").getAsString(), route.get("color").getAsInt());
            route.getAsJsonArray("platforms").forEach(id -> newRoute.platformIds.add(new Route.RoutePlatform(id.getAsLong())));
            data.dataCache.routeIdMap.put(newRoute.id, newRoute);
        }
        for (JsonObject depot : world.list("depots")) {
            final Depot newDepot = new Depot(depot.get("id").getAsLong());
            depot.getAsJsonArray("routes").forEach(id -> newDepot.routeIds.add(id.getAsLong()));
            data.dataCache.depotIdMap.put(newDepot.id, newDepot);
        }
        for (JsonObject train : world.list("trains")) {
            final List<PathData> path = new ArrayList<>();
            final List<Double> distances = new ArrayList<>();
            final JsonArray nodes = train.getAsJsonArray("path");
            int stopIndex = 0;
            double distance = 0;
            for (int i = 1; i < nodes.size(); i++) {
                final class_2338 start = world.node(nodes.get(i - 1)), end = world.node(nodes.get(i));
                final Rail rail = data.getRail(start, end);
                final Platform platform = data.dataCache.platformIdMap.values().stream().filter(candidate -> candidate.getOrderedPositions(start, false).equals(List.of(start, end))).findFirst().orElse(null);
                if (platform != null) stopIndex++;
                path.add(new PathData(rail, platform == null ? 0 : platform.id, platform == null ? 0 : platform.dwellTime, start, end, stopIndex));
                distances.add(distance += rail.getLength());
            }
            final long depot = train.get("depot").getAsLong();
            final Train newTrain = new Train(train.get("id").getAsLong(), depot, train.get("cars").getAsInt(), train.get("spacing").getAsInt(), path, distances, train.has("acceleration") ? train.get("acceleration").getAsFloat() : 0.01F, train.get("manual").getAsBoolean(), train.get("progress").getAsDouble());
            newTrain.ridden = train.get("ridden").getAsBoolean();
            data.trains.add(newTrain);
            world.depots.put(newTrain, depot);
        }
        return world;
    }

    public class_243 playerPosition() {
        final JsonArray position = json.getAsJsonArray("player");
        return new class_243(position.get(0).getAsDouble(), position.get(1).getAsDouble(), position.get(2).getAsDouble());
    }

    public long depotOf(Train train) {
        return depots.get(train);
    }

    private List<JsonObject> list(String key) {
        final List<JsonObject> objects = new ArrayList<>();
        json.getAsJsonArray(key).forEach(element -> objects.add(element.getAsJsonObject()));
        return objects;
    }

    private class_2338 node(JsonElement name) {
        final class_2338 pos = nodes.get(name.getAsString());
        if (pos == null) throw new IllegalArgumentException("Unknown rail node " + name);
        return pos;
    }

    private class_2338 pos(JsonArray xyz) {
        return new class_2338(xyz.get(0).getAsInt(), xyz.get(1).getAsInt(), xyz.get(2).getAsInt());
    }
}
