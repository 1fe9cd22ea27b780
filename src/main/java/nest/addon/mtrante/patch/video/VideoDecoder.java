/*
 * Decodes every video frame of a file with JCodec's FrameGrab into a list of Frame records. Each
 * record holds a copy of the picture and its timestamp, in the order the grabber returns them.
 */
package nest.addon.mtrante.patch.video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;

@Environment(EnvType.CLIENT)
public class VideoDecoder {
    @Environment(EnvType.CLIENT)
    public record Frame(Picture picture, double pts) {
    }

    public static List<Frame> decodeFrames(File file) throws Exception {
        List<Frame> decoded = new ArrayList<>();
        try (FileChannelWrapper ch = NIOUtils.readableChannel(file)) {
            FrameGrab grab = FrameGrab.createFrameGrab(ch);
            PictureWithMetadata f;
            while ((f = grab.getNativeFrameWithMetadata()) != null) {
                Picture src = f.getPicture();
                // Copying into a new compatible picture keeps each stored frame separate from the
                // grabber's own picture.
                Picture dst = src.createCompatible();
                dst.copyFrom(src);
                decoded.add(new Frame(dst, f.getTimestamp()));
            }
        }
        // Returned after the channel is closed; the list is empty when the file yields no frames.
        return decoded;
    }
}
