/*
 * Declares client-side train operations keyed by a long id: setting speed, rail speed and
 * acceleration, sending requests or scripts to the server, reading responses, and managing linking
 * mode.
 */
package nest.addon.mtrante.patch;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface TrainWrapperExtension {
    void setSpeed(long id, float speed);

    void setRailSpeed(long id, float speed);

    void setAcceleration(long id, float accel);

    void getBlockDistance(long id);

    void sendRequestToServer(long id, String type);
    void sendRequestToServer(long id, String type, long data);
    void sendRequestToServer(long id, String type, String data);
    Object getServerResponse(long id, String type);
    void runServerScript(long id, String script);

    void setLinkingMode(long id, long data);
    Long getLinkingMode(long id);
    void Unlinking(long id);
}
