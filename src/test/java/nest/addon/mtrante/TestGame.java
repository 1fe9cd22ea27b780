package nest.addon.mtrante;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import standin.game.Game;

/**
 * The one game of the test run (the host's registries and the mod's state are per process): started
 * once from the test world, its web server on a free port of 127.0.0.1.
 */
public final class TestGame {
    private static Game game;

    public static synchronized Game get() throws Exception {
        if (game == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("webserver.port", String.valueOf(socket.getLocalPort()));
            }
            game = new Game(Path.of(System.getProperty("world")));
        }
        return game;
    }

    /** GET on the game's web server: the answer with its status. */
    public static HttpResponse<String> http(String pathAndQuery) throws Exception {
        return http("GET", pathAndQuery);
    }

    /** A request without a body on the game's web server, with headers given as name, value: the answer with its status. */
    public static HttpResponse<String> http(String method, String pathAndQuery, String... headers) throws Exception {
        get();
        final URI uri = URI.create("http://127.0.0.1:" + System.getProperty("webserver.port") + pathAndQuery);
        final HttpRequest.Builder request = HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.noBody());
        try {
            return HttpClient.newHttpClient().send(headers.length == 0 ? request.build() : request.headers(headers).build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new IllegalStateException(uri.toString(), e);
        }
    }
}
