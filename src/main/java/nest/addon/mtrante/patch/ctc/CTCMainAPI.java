/*
 * Serves a JSON snapshot of one world's rails and of which rails trains occupy, as a GET servlet
 * on the MTR webserver. The world is picked by its position in Webserver.getWorlds. The private
 * rail map and train position list are read through RailwayDataMixin. The reply has the form
 * {"railData": {uuid: [six end values]}, "railOccupiedData": {uuid: value as string}}, and each
 * pair of ends appears once even when the map holds it under both start positions.
 */
package nest.addon.mtrante.patch.ctc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mtr.data.Rail;
import mtr.data.RailwayData;
import mtr.libraries.javax.servlet.http.HttpServlet;
import mtr.libraries.javax.servlet.http.HttpServletRequest;
import mtr.libraries.javax.servlet.http.HttpServletResponse;
import mtr.path.PathData;
import mtr.servlet.Webserver;

import nest.addon.mtrante.patch.mixin.RailwayDataMixin;

import net.minecraft.class_2338;

public class CTCMainAPI extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A one-element array lets the forEach lambda count worlds. Worlds are matched by
        // iteration order, and an index past the end leaves both result objects empty.
        final int[] index = {0};
        // A missing or non-numeric worldIndex makes parseInt throw before any output is written.
        final int worldIndex = Integer.parseInt(req.getParameter("worldIndex"));
        resp.setContentType("application/json");
        resp.setHeader("Access-Control-Allow-Origin", "*");
        final JsonObject dataObject = new JsonObject();
        final JsonObject railDataObj = new JsonObject();
        final JsonObject railOccupiedObj = new JsonObject();
        Webserver.getWorlds.get().forEach(world -> {
            if (index[0] == worldIndex) {
                final RailwayData railwayData = RailwayData.getInstance(world);
                final Map<class_2338, Map<class_2338, Rail>> rails = ((RailwayDataMixin) railwayData).getRails();
                final List<Map<UUID, Long>> trainPositions = ((RailwayDataMixin) railwayData).getTrainPositions();
                final Map<UUID, Long> occupiedRails = new HashMap<>();
                // All train maps are merged into one; when the same rail id is in several, the
                // value from the later map wins.
                for (Map<UUID, Long> trainPosition : trainPositions) {
                    occupiedRails.putAll(trainPosition);
                }
                final Set<UUID> processed = new HashSet<>();
                rails.forEach((start, map) -> {
                    map.forEach((end, rail) -> {
                        // 両端を並べ替えて同じレールを一度だけ出力する
                        class_2338 a = start;
                        class_2338 b = end;
                        // Ordering the ends by method_10063 gives the same (a, b) for a rail
                        // reached from either end, so the id below and the processed set collapse
                        // both entries into one.
                        if (a.method_10063() > b.method_10063()) {
                            final class_2338 tmp = a;
                            a = b;
                            b = tmp;
                        }
                        final UUID railUuid = PathData.getRailProduct(a, b);
                        if (processed.contains(railUuid)) {
                            return;
                        }
                        processed.add(railUuid);
                        final JsonArray railData = new JsonArray();
                        railData.add(a.method_10263());
                        railData.add(a.method_10264());
                        railData.add(a.method_10260());
                        railData.add(b.method_10263());
                        railData.add(b.method_10264());
                        railData.add(b.method_10260());
                        railDataObj.add(railUuid.toString(), railData);
                        if (occupiedRails.containsKey(railUuid)) {
                            // The value is written as a string rather than a JSON number; rails
                            // with no entry in the merged map are left out of railOccupiedData.
                            railOccupiedObj.addProperty(railUuid.toString(), String.valueOf(occupiedRails.get(railUuid)));
                        }
                    });
                });
            }

            ++index[0];
        });
        dataObject.add("railData", railDataObj);
        dataObject.add("railOccupiedData", railOccupiedObj);
        resp.getWriter().write(dataObject.toString());
    }
}
