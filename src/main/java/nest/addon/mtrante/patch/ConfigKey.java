/*
 * Holds the settings that Gson reads from the JSON config file.
 */
package nest.addon.mtrante.patch;

public class ConfigKey {
    public boolean serverScriptingStatus; // Server-side scripting

    public ConfigKey(boolean serverScriptingStatus) {
        this.serverScriptingStatus = serverScriptingStatus;
    }
}
