/*
 * Static fields holding the parts of the last client request received.
 */
package nest.addon.mtrante.patch;

public class RequestProcess {
    public static String type; // internal
    public static String requestType;
    public static long id;
    public static boolean update;
}
