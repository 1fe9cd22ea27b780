/*
 * Decodes an MP4 file into its video frames and PCM audio, and packs both into a DecodedMp4. A
 * failure to decode video propagates to the caller, while a failure to decode audio is printed and
 * replaced by a fallback. toBufferedImage converts a single decoded picture for AWT use.
 */
package nest.addon.mtrante.patch.ntelib;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import nest.addon.mtrante.patch.video.AudioDecoderUtil;
import nest.addon.mtrante.patch.video.DecodedMp4;
import nest.addon.mtrante.patch.video.VideoDecoder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

@Environment(EnvType.CLIENT)
public class Mp4Decoder {

    public static DecodedMp4 decode(File mp4) throws Exception {
        // --- Video frames ---
        List<VideoDecoder.Frame> frames = VideoDecoder.decodeFrames(mp4);
        
        // --- Audio ---
        try {
            AudioDecoderUtil.DecodedAudio audio = AudioDecoderUtil.decodeAudio(mp4);
            return new DecodedMp4(frames, audio.samples, audio.sampleRate, audio.channels);
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback: a 48000-sample zero buffer at 48000 Hz with channel count 0, so a file
            // whose audio cannot be decoded still yields its frames.
            return new DecodedMp4(frames, new short[48000], 48000, 0);
        }
    }

    public static BufferedImage toBufferedImage(Picture picture) {
        return AWTUtil.toBufferedImage(picture);
    }
}
