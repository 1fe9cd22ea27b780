// Stand-in for the railway mod (MTR; not served by any registry here): its web server, a Jetty bundled under
// mtr.libraries (relocated by this jar's build) on 127.0.0.1, port from the system property
// webserver.port (default 8888). /data answers the first world's stations and routes; /arrivals,
// /delays and /route answer empty.
package mtr.servlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.Supplier;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mtr.data.DataCache;
import mtr.data.RailwayData;

import net.minecraft.class_1937;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class Webserver {
    public static Supplier<List<class_1937>> getWorlds = List::of;
    private static Server webServer;

    public static void init() {
        webServer = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("webserver.port", 8888)));
        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new Answer(Webserver::data)), "/data");
        context.addServlet(new ServletHolder(new Answer(() -> "[]")), "/arrivals");
        context.addServlet(new ServletHolder(new Answer(() -> "[]")), "/delays");
        context.addServlet(new ServletHolder(new Answer(() -> "{\"directions\":[]}")), "/route");
        webServer.setHandler(context);
    }

    public static void start() throws Exception {
        webServer.start();
    }

    private static String data() {
        final JsonObject stations = new JsonObject();
        final JsonArray routes = new JsonArray();
        final RailwayData railwayData = getWorlds.get().isEmpty() ? null : RailwayData.getInstance(getWorlds.get().get(0));
        if (railwayData != null) {
            final DataCache dataCache = railwayData.dataCache;
            dataCache.stationIdMap.forEach((id, station) -> {
                final JsonObject stationObject = new JsonObject();
                stationObject.addProperty("name", station.name);
                stationObject.addProperty("x", station.x);
                stationObject.addProperty("z", station.z);
                stationObject.addProperty("color", station.color);
                stations.add(String.valueOf(id), stationObject);
            });
            dataCache.routeIdMap.values().forEach(route -> {
                final JsonObject routeObject = new JsonObject();
                routeObject.addProperty("name", route.name);
                routeObject.addProperty("color", route.color);
                final JsonArray routeStations = new JsonArray();
                route.platformIds.forEach(routePlatform -> routeStations.add(dataCache.platformIdToStation.get(routePlatform.platformId).id + "_" + routePlatform.platformId));
                routeObject.add("stations", routeStations);
                routes.add(routeObject);
            });
        }
        final JsonObject world = new JsonObject();
        world.add("stations", stations);
        world.add("routes", routes);
        final JsonArray answer = new JsonArray();
        answer.add(world);
        return answer.toString();
    }

    private static class Answer extends HttpServlet {
        private final transient Supplier<String> body;

        private Answer(Supplier<String> body) {
            this.body = body;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("application/json");
            resp.setHeader("Access-Control-Allow-Origin", "*");
            resp.getWriter().write(body.get());
        }
    }
}
