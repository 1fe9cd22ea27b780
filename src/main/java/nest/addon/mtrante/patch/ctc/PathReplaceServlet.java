/*
 * Assigns one of the pre-generated paths to a train. On a POST, the path and its distances are
 * looked up by pathId in PathDataListGeneration and copied into TrainStateClass's per-train maps
 * under trainId.
 */
package nest.addon.mtrante.patch.ctc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mtr.libraries.javax.servlet.http.HttpServlet;
import mtr.libraries.javax.servlet.http.HttpServletRequest;
import mtr.libraries.javax.servlet.http.HttpServletResponse;
import mtr.path.PathData;

import nest.addon.mtrante.patch.TrainStateClass;
import nest.addon.mtrante.patch.path.PathDataListGeneration;

public class PathReplaceServlet extends HttpServlet {
    // A train's path changes only on a POST, and never from a page of another origin
    protected void doPost (HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String origin = req.getHeader("Origin");
        if (origin != null && !origin.endsWith("//" + req.getHeader("Host"))) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        long pathId = Long.parseLong(req.getParameter("pathId"));
        long trainId = Long.parseLong(req.getParameter("trainId"));
        List<PathData> path = PathDataListGeneration.paths.get(pathId);
        List<Double> distances = PathDataListGeneration.distancesMap.get(pathId);
        // Unknown ids, or a path whose length differs from its distances list, return without
        // changing anything.
        if (path == null || distances == null) return;
        if (path.isEmpty() || path.size() != distances.size()) return;
        // Copies, so later changes to the generated lists do not reach the train's stored ones.
        TrainStateClass.trainPathDataManager.put(trainId, new ArrayList<>(path));
        TrainStateClass.trainDistancesManager.put(trainId, new ArrayList<>(distances));
        resp.setStatus(HttpServletResponse.SC_OK);

    }
}
