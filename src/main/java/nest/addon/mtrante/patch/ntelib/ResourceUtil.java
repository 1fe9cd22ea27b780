/*
 * Client helpers that open a resource by namespace and path through the client resource manager,
 * and copy a stream into a temporary .mp4 file for decoders that need a real file.
 */
package nest.addon.mtrante.patch.ntelib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

@Environment(EnvType.CLIENT)
public class ResourceUtil {
    public static InputStream openFile(String namespace, String path) throws Exception {
        class_2960 id = new class_2960(namespace, path);
        // orElseThrow throws NoSuchElementException when no resource exists under this id.
        class_3298 res = class_310.method_1551().method_1478().method_14486(id).orElseThrow();
        return res.method_14482();
    }
    public static File copyToTempFile(InputStream in) throws IOException {
        Path temp = Files.createTempFile("mc_video_", ".mp4");
        // The temp file is only removed when the JVM exits normally.
        temp.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(temp)) {
            // Only the output stream is closed here; the caller still owns and must close the
            // input stream.
            in.transferTo(out);
        }
        return temp.toFile();
    }
}
