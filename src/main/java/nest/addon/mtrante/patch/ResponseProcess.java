/*
 * Client-only static fields holding the most recent response from the server, plus a map of data
 * keyed by string.
 */
package nest.addon.mtrante.patch;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ResponseProcess {
    public static String type; // internal
    public static String dataType; // internal
    public static String responseType;
    public static long id;
    public static Object data;
    public static boolean update;
    public static Map<String, Object> allDataMap = new HashMap<>();
}
