/*
 * After Webserver.init finishes, reflectively reads its static webServer field. If that server's
 * root handler is a ServletContextHandler, this mixin adds six servlet classes under new paths,
 * plus a DefaultServlet that serves /train.png from the mod's bundled web assets. Every failure is
 * printed and swallowed, so init itself still completes.
 */
package nest.addon.mtrante.patch.mixin.servlet;

import java.lang.reflect.Field;

import mtr.libraries.org.eclipse.jetty.server.Handler;
import mtr.libraries.org.eclipse.jetty.server.Server;
import mtr.libraries.org.eclipse.jetty.servlet.DefaultServlet;
import mtr.libraries.org.eclipse.jetty.servlet.ServletContextHandler;
import mtr.servlet.Webserver;

import nest.addon.mtrante.patch.RailwaySystemMapReconstructionHandler;
import nest.addon.mtrante.patch.TrainPositionsHandler;
import nest.addon.mtrante.patch.ctc.CTC;
import nest.addon.mtrante.patch.ctc.CTCMainAPI;
import nest.addon.mtrante.patch.ctc.PathGenerateServlet;
import nest.addon.mtrante.patch.ctc.PathReplaceServlet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Webserver.class, remap = false)
public abstract class WebserverMixin {
    @Inject(method = "init", at = @At("TAIL"))
    private static void onInitTail(CallbackInfo ci) {
        try {
            // The field is private and static, hence setAccessible and get(null) with no instance.
            Field serverField = Webserver.class.getDeclaredField("webServer");
            serverField.setAccessible(true);
            Server server = (Server) serverField.get(null);
            // A server that was not created leaves nothing to register on.
            if (server == null) return;
            Handler handler = server.getHandler();
            // Any other handler type is skipped silently and no paths are added.
            if (handler instanceof ServletContextHandler context) {
                context.addServlet(TrainPositionsHandler.class, "/trainPositions");
                context.addServlet(RailwaySystemMapReconstructionHandler.class, "/reconstruction");
                context.addServlet(CTCMainAPI.class, "/webctcAPI");
                context.addServlet(CTC.class, "/webctc");
                context.addServlet(PathGenerateServlet.class, "/savePath");
                context.addServlet(PathReplaceServlet.class, "/replacePathData");
                // resourceBase is the classpath URL of the web assets directory. If that directory
                // is absent, getResource returns null, and the resulting exception is caught below
                // after the other servlets are already registered.
                context.addServlet(DefaultServlet.class, "/train.png").setInitParameter("resourceBase",
                        RailwaySystemMapReconstructionHandler.class.getResource("/assets/mtr-ante-nest-patch/web").toExternalForm());
            }
        } catch (Exception e) {
            // Exceptions are only printed; the web server keeps running with whatever was
            // registered before the failure.
            e.printStackTrace();
        }
    }
}
