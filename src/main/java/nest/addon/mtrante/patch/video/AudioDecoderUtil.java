/*
 * Decodes the first AAC track of an MP4 file into 16-bit PCM with JCodec. decodeAudio demuxes
 * frames one by one, decodes each, and turns the raw bytes into shorts through toByteArray and
 * bytesToShortsLE. It averages stereo pairs down to one sample, collects everything in a growing
 * list and returns it as a DecodedAudio.
 */
package nest.addon.mtrante.patch.video;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

@Environment(EnvType.CLIENT)
public class AudioDecoderUtil {

    @Environment(EnvType.CLIENT)
    public static class DecodedAudio {
        /**
         * PCM values; for stereo input each entry is the average of one left/right pair.
         */
        public final short[] samples;
        /**
         * Rate of the last decoded frame, or 0 when the track yields no frames.
         */
        public final int sampleRate;
        public final int channels;

        public DecodedAudio(short[] samples, int sampleRate, int channels) {
            this.samples = samples;
            this.sampleRate = sampleRate;
            this.channels = channels;
        }
    }

    /**
     * Copies the bytes between position and limit and leaves the buffer's position at its limit.
     */
    private static byte[] toByteArray(ByteBuffer buffer) {
        byte[] arr = new byte[buffer.remaining()];
        buffer.get(arr);
        return arr;
    }

    /**
     * Reads two bytes per sample, low byte first; an odd trailing byte is dropped. Example: 0x34,
     * 0x12 gives 0x1234, and 0xFF, 0xFF gives -1 because the high byte keeps its sign.
     */
    private static short[] bytesToShortsLE(byte[] bytes) {
        int length = bytes.length / 2;
        short[] shorts = new short[length];
        for (int i = 0; i < length; i++) {
            // Masking stops the low byte's sign extension from overwriting the high bits.
            int lo = bytes[i * 2] & 0xFF;
            int hi = bytes[i * 2 + 1] << 8;
            shorts[i] = (short) (hi | lo);
        }
        return shorts;
    }

    public static DecodedAudio decodeAudio(File file) throws Exception {
        try (FileChannelWrapper ch = NIOUtils.readableChannel(file)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);

            DemuxerTrack audioTrack = null;
            for (DemuxerTrack t : demuxer.getAudioTracks()) {
                DemuxerTrackMeta meta = t.getMeta();
                if (meta.getCodec() == Codec.AAC) {
                    audioTrack = t;
                    break;
                }
            }
            if (audioTrack == null) throw new IllegalStateException("AAC audio track not found");

            // The AudioSpecificConfig from the track's codec-private data is needed to build the
            // decoder.
            ByteBuffer asc = audioTrack.getMeta().getCodecPrivate();
            if (asc == null) throw new IllegalStateException("AAC AudioSpecificConfig is null");

            AACDecoder decoder = new AACDecoder(asc);
            // Scratch output buffer passed to every decodeFrame call, sized from the config's
            // capacity.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(asc.capacity());

            // A growing list is used because the total sample count is only known after the last
            // frame.
            List<Short> pcmList = new ArrayList<>();
            int sampleRate = 0;
            int channels;

            Packet pkt;
            while ((pkt = audioTrack.nextFrame()) != null) {
                ByteBuffer aacBuf = pkt.getData();
                AudioBuffer buffer = decoder.decodeFrame(aacBuf, byteBuffer);
                sampleRate = buffer.getFormat().getSampleRate();

                // Only 16-bit output is accepted, since bytesToShortsLE assumes two bytes per
                // sample.
                if (buffer.getFormat().getSampleSizeInBits() != 16)
                    throw new IllegalStateException("Unsupported PCM depth: " + buffer.getFormat().getSampleSizeInBits());

                // get only raw PCM data buffer (not the buffer itself)
                ByteBuffer data = buffer.getData();
                short[] pcm = bytesToShortsLE(toByteArray(data));

                channels = buffer.getFormat().getChannels();
                if (channels == 2) {
                    // stereo to mono (average)
                    for (int i = 0; i < pcm.length; i += 2) {
                        // Summing in int avoids short overflow, and the division truncates toward
                        // zero: -3 and 0 give -1.
                        int mixed = (pcm[i] + pcm[i + 1]) / 2;
                        mixed = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
                        pcmList.add((short) mixed);
                    }
                } else {
                    // Any channel count other than 2 is copied through unmixed.
                    for (short s : pcm) pcmList.add(s);
                }
            }

            short[] samples = new short[pcmList.size()];
            for (int i = 0; i < pcmList.size(); i++) samples[i] = pcmList.get(i);

            // Reports one channel whatever the source channel count was.
            return new DecodedAudio(samples, sampleRate, 1);
        }
    }
}
