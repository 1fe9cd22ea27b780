// Stand-in for the game's launcher (part of the game stand-in): starts the game with the world file
// given (default stubs/world.json) and runs each line typed on stdin as the player.
package standin.game;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

public class Main {
    public static void main(String[] args) throws Exception {
        final Game game = new Game(Path.of(args.length > 0 ? args[0] : "stubs/world.json"));
        final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            if (!line.isBlank()) game.run(line);
        }
    }
}
