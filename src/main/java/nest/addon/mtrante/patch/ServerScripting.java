/*
 * Runs JavaScript sent by clients on the server, but only scripts whose hash is in the allowed
 * list. registerScript queues an accepted script by id in a shared map. looping, called each
 * server tick, schedules a task that opens a Rhino context, builds a scope exposing ServerNetwork,
 * and runs and then drops every queued script. A queued script therefore runs once, on the tick
 * after it arrives.
 */
package nest.addon.mtrante.patch;

import fabric.cn.zbx1425.mtrsteamloco.render.scripting.ScriptResourceUtil;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nest.addon.mtrante.patch.io.StringHashUtil;
import nest.addon.mtrante.patch.serverScripting.ServerNetwork;

import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vendor.cn.zbx1425.mtrsteamloco.org.mozilla.javascript.Context;
import vendor.cn.zbx1425.mtrsteamloco.org.mozilla.javascript.ImporterTopLevel;
import vendor.cn.zbx1425.mtrsteamloco.org.mozilla.javascript.NativeJavaClass;

public class ServerScripting {
    // Initialize a logger
    private static final Logger log = LoggerFactory.getLogger(ServerScripting.class);

    public static Map<Long, String> scriptMap = new HashMap<>();

    /**
     * A later script with the same id replaces one still waiting to run; a script whose hash is
     * not listed is logged and dropped.
     */
    public static void registerScript(Long id, String scriptCode) {
        String scriptHash = "";

        try {
            scriptHash = StringHashUtil.hashString(scriptCode);
        } catch (NoSuchAlgorithmException e) {
            log.error(String.valueOf(e));
        }

        if (MTRANTENESTPatch.registeredServerScriptHash.contains(scriptHash)) {
            scriptMap.put(id, scriptCode);
        } else {
            log.error("Security Warning: Received an unregistered script");
        }
    }

    public static void looping(MinecraftServer server) {
        // Schedules the work onto the server thread rather than running it inline, and uses a
        // fresh context and scope each time, so script globals from one batch are not seen by the
        // next.
        server.execute(() -> {
            final Context rhinoCtx = Context.enter();
            rhinoCtx.setLanguageVersion(Context.VERSION_ES6);
            final ImporterTopLevel scope = createImporter(rhinoCtx);

            final class_2960 identifier = new class_2960("mtr_ante_nest_patch_scripting");

            try {
                Iterator<Map.Entry<Long, String>> iterator = scriptMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, String> entry = iterator.next();

                    // Remove the entry before it runs, so a script that throws runs once and the
                    // scripts after it still run
                    iterator.remove();
                    try {
                        ScriptResourceUtil.executeScript(rhinoCtx, scope, identifier, entry.getValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the context even when iteration throws, so the thread is not left inside
                // it.
                rhinoCtx.close();
            }
        });
    }

    private static ImporterTopLevel createImporter(Context rhinoCtx) {
        final ImporterTopLevel scope = new ImporterTopLevel(rhinoCtx);
        scope.put("ServerNetwork", scope, new NativeJavaClass(scope, ServerNetwork.class));
        return scope;
    }

}
