/*
 * Turns an ordered list of block positions into a stored path. Every consecutive pair must be
 * joined by a rail in the chosen world's railway data. Each pair is then submitted in turn as one
 * rail to a new PathDataListGeneration, and submitAndClear stores the list. The reply is JSON
 * holding the generation's id.
 */
package nest.addon.mtrante.patch.ctc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mtr.data.Rail;
import mtr.data.RailwayData;
import mtr.libraries.javax.servlet.http.HttpServlet;
import mtr.libraries.javax.servlet.http.HttpServletRequest;
import mtr.libraries.javax.servlet.http.HttpServletResponse;
import mtr.servlet.Webserver;

import nest.addon.mtrante.patch.mixin.RailwayDataMixin;
import nest.addon.mtrante.patch.path.PathDataListGeneration;

import net.minecraft.class_1937;
import net.minecraft.class_2338;

/**
 * Builds a path from rail nodes given in order ("nodes=x,y,z;x,y,z;...") and stores it under a new
 * id, the one /replacePathData and /pathdata_replace take.
 */
public class PathGenerateServlet extends HttpServlet {
    protected void doGet (HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setHeader("Access-Control-Allow-Origin", "*");
        final int worldIndex = Integer.parseInt(req.getParameter("worldIndex"));
        final List<class_1937> worlds = Webserver.getWorlds.get();
        final List<class_2338> nodes = new ArrayList<>();
        // Nodes are split on ';' and each node on ','. The trim allows spaces around the numbers,
        // so "0, 64, 0;60,64,0" gives two nodes and one rail.
        for (String node : req.getParameter("nodes").split(";")) {
            String[] xyz = node.split(",");
            nodes.add(new class_2338(Integer.parseInt(xyz[0].trim()), Integer.parseInt(xyz[1].trim()), Integer.parseInt(xyz[2].trim())));
        }
        if (worldIndex < 0 || worldIndex >= worlds.size()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid world");
            return;
        }
        final class_1937 world = worlds.get(worldIndex);
        // The rail map is nested by node position; containsRail looks each consecutive pair up in
        // it.
        final Map<class_2338, Map<class_2338, Rail>> rails = ((RailwayDataMixin) RailwayData.getInstance(world)).getRails();
        // Every pair is checked before anything is submitted, so a refused path stores nothing.
        for (int i = 1; i < nodes.size(); i++) {
            if (!RailwayData.containsRail(rails, nodes.get(i - 1), nodes.get(i))) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No rail between " + nodes.get(i - 1) + " and " + nodes.get(i));
                return;
            }
        }
        final PathDataListGeneration generation = new PathDataListGeneration(world);
        // Pair i runs from node i-1 to node i, so n nodes submit n-1 rails. A single node submits
        // none and still gets an id.
        for (int i = 1; i < nodes.size(); i++) {
            generation.setStartingPosition(nodes.get(i - 1));
            generation.setEndingPosition(nodes.get(i));
            generation.submitPosition();
        }
        generation.submitAndClear();
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.getWriter().write("{\"pathId\": " + generation.getId() + "}");
    }
}
