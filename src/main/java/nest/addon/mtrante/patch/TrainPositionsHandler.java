/*
 * Answers an HTTP GET with a JSON object of four sections, trainPositions, trainsLastStation,
 * trainsNextStation and trainsSpeed, each mapping a train id string to a JSON array. It first
 * copies the four TrainStateClass maps, each while holding a lock on that map, then builds the
 * JSON from the copies, so no lock is held while JSON is built or written. The copies are taken
 * one after another, so the sections can reflect slightly different moments.
 */
package nest.addon.mtrante.patch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mtr.libraries.javax.servlet.http.HttpServlet;
import mtr.libraries.javax.servlet.http.HttpServletRequest;
import mtr.libraries.javax.servlet.http.HttpServletResponse;

import net.minecraft.class_243;

public class TrainPositionsHandler extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        // Lets pages from any origin read this response in a browser.
        resp.setHeader("Access-Control-Allow-Origin", "*");
        resp.setStatus(HttpServletResponse.SC_OK);

        JsonObject dataObject = new JsonObject();

        JsonObject trainPositionObject = new JsonObject();
        JsonObject trainLastStationObject = new JsonObject();
        JsonObject trainNextStationObject = new JsonObject();
        JsonObject trainSpeedObject = new JsonObject();

        Map<Long, class_243> snapshot;
        synchronized (TrainStateClass.trainAllPositions) {
            snapshot = new HashMap<>(TrainStateClass.trainAllPositions);
        }

        Map<Long, Float> snapshotSpeed;
        synchronized (TrainStateClass.trainsSpeed) {
            snapshotSpeed = new HashMap<>(TrainStateClass.trainsSpeed);
        }

        Map<Long, String> snapshotLastStation;
        synchronized (TrainStateClass.trainsLastStation) {
            snapshotLastStation = new HashMap<>(TrainStateClass.trainsLastStation);
        }

        Map<Long, String> snapshotNextStation;
        synchronized (TrainStateClass.trainsNextStation) {
            snapshotNextStation = new HashMap<>(TrainStateClass.trainsNextStation);
        }


        // For example, id 5 with a position whose three components are 10.5, 64.0 and -3.0 becomes
        // "5":[10.5,64.0,-3.0]. Station and speed values are wrapped in one-element arrays in the
        // same way.
        snapshot.forEach((id, pos) -> {
            JsonArray array = new JsonArray();
            array.add(pos.method_10216());
            array.add(pos.method_10214());
            array.add(pos.method_10215());
            trainPositionObject.add(String.valueOf(id), array);
        });

        snapshotLastStation.forEach((id, stationName) -> {
            JsonArray array = new JsonArray();
            array.add(stationName);
            trainLastStationObject.add(String.valueOf(id), array);
        });
        snapshotNextStation.forEach((id, stationName) -> {
            JsonArray array = new JsonArray();
            array.add(stationName);
            trainNextStationObject.add(String.valueOf(id), array);
        });
        snapshotSpeed.forEach((id, speed) -> {
            JsonArray array = new JsonArray();
            array.add(speed);
            trainSpeedObject.add(String.valueOf(id), array);
        });

        dataObject.add("trainPositions", trainPositionObject);
        dataObject.add("trainsLastStation", trainLastStationObject);
        dataObject.add("trainsNextStation", trainNextStationObject);
        dataObject.add("trainsSpeed", trainSpeedObject);

        resp.getWriter().write(dataObject.toString());
    }
}
