/*
 * Exercises the media helpers. A bundled mp4 is copied out of the resources to a temporary file
 * and decoded into video frames, an image and mono PCM. A loud stereo file checks the level of the
 * mono mix. An OpenAL source is then driven through Pcm3DAudio from creation to deletion, with
 * each step checked against OpenAL's own state. The test game is started once before all tests,
 * because the OpenAL calls need its open device.
 */
package nest.addon.mtrante.patch.ntelib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import nest.addon.mtrante.TestGame;
import nest.addon.mtrante.patch.audio.Pcm3DAudio;
import nest.addon.mtrante.patch.video.AudioDecoderUtil;
import nest.addon.mtrante.patch.video.DecodedMp4;
import nest.addon.mtrante.patch.video.VideoDecoder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

class MediaTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.get(); // opens OpenAL's null device
    }

    @Test
    @DisplayName("tiny.mp4 through the resource manager to a temp file, decoded to frames, an image and mono PCM")
    void decodeMp4FromResources() throws Exception {
        final File file;
        try (InputStream in = ResourceUtil.openFile("mtr-ante-nest-patch", "tiny.mp4")) {
            // The copy is made while the resource stream is still open.
            file = ResourceUtil.copyToTempFile(in);
        }
        try (InputStream original = MediaTest.class.getResourceAsStream("/assets/mtr-ante-nest-patch/tiny.mp4")) {
            // The temporary copy must match the classpath resource byte for byte.
            assertArrayEquals(original.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        final DecodedMp4 mp4 = Mp4Decoder.decode(file);
        final List<VideoDecoder.Frame> frames = mp4.frames();
        assertEquals(3, frames.size());
        // The presentation times must be strictly increasing, so the frames come back in display
        // order.
        assertTrue(frames.get(0).pts() < frames.get(1).pts() && frames.get(1).pts() < frames.get(2).pts(), frames.toString());
        final BufferedImage image = Mp4Decoder.toBufferedImage(frames.get(2).picture());
        // Width and height are checked together as one string.
        assertEquals("32x32", image.getWidth() + "x" + image.getHeight());
        assertEquals(8000, mp4.sampleRate());
        assertEquals(1, mp4.channels());
        // 0.2 s at 8000 Hz, whole AAC frames of 1024 samples.
        assertTrue(mp4.pcmSamples().length >= 1600 && mp4.pcmSamples().length <= 3 * 1024, "" + mp4.pcmSamples().length);
        int loudest = 0;
        for (short sample : mp4.pcmSamples()) loudest = Math.max(loudest, Math.abs(sample));
        // Guards against audio decoded as silence.
        assertTrue(loudest > 1000, "" + loudest);
        // 0.1 s of a 500 Hz sine at 0.9 of full scale on both channels (ffmpeg, AAC at 8000 Hz): the mono mix keeps that level.
        try (InputStream in = MediaTest.class.getResourceAsStream("/assets/mtr-ante-nest-patch/loud-stereo.mp4")) {
            // loudest keeps its value from tiny.mp4 and takes the maximum over both files.
            for (short sample : AudioDecoderUtil.decodeAudio(ResourceUtil.copyToTempFile(in)).samples) loudest = Math.max(loudest, Math.abs(sample));
        }
        // Full scale times 0.9 is about 29490, so a mix that halved the level would fall below
        // 25000.
        assertTrue(loudest > 25000, "" + loudest);
    }

    private static int sourceInt(int source, int parameter) {
        return AL10.alGetSourcei(source, parameter);
    }

    @Test
    @DisplayName("OpenAL: 3D PCM audio play, queue, move, volume, clear the queue, delete")
    void pcm3DAudioLifecycle() {
        AL10.alGetError(); // clears an error left by anyone else
        // 16000 samples at 8000 Hz is two seconds.
        final short[] pcm = new short[16000]; // two seconds each, so none is played out during the test
        // A sine with amplitude 8000, advancing 0.3 radians per sample.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(i * 0.3));
        final int source = Pcm3DAudio.play(pcm, 8000, 1, 2, 3);
        assertTrue(AL10.alIsSource(source));
        // Right after play, the source may already report either playing or stopped.
        assertTrue(List.of(AL10.AL_PLAYING, AL10.AL_STOPPED).contains(sourceInt(source, AL10.AL_SOURCE_STATE)));
        assertEquals(1, sourceInt(source, AL10.AL_BUFFERS_QUEUED));
        Pcm3DAudio.update(source, pcm, 8000);
        Pcm3DAudio.update(source, pcm, 8000);
        // Each update queues one more buffer, so two updates make 1 + 2 = 3.
        assertEquals(3, sourceInt(source, AL10.AL_BUFFERS_QUEUED));
        Pcm3DAudio.updateSource(source, 4, 5, 6);
        final float[] x = new float[1], y = new float[1], z = new float[1];
        AL10.alGetSource3f(source, AL10.AL_POSITION, x, y, z);
        assertArrayEquals(new float[]{4, 5, 6}, new float[]{x[0], y[0], z[0]});
        Pcm3DAudio.setVolume(source, 0.25F);
        assertEquals(0.25F, AL10.alGetSourcef(source, AL10.AL_GAIN));
        // Cleared while playing, all but one of its buffers are taken off.
        assertEquals(AL10.AL_PLAYING, sourceInt(source, AL10.AL_SOURCE_STATE));
        Pcm3DAudio.clearQueue(source);
        assertEquals(1, sourceInt(source, AL10.AL_BUFFERS_QUEUED));
        Pcm3DAudio.stopAndDelete(source);
        assertFalse(AL10.alIsSource(source));
        // No call in the whole sequence left an OpenAL error.
        assertEquals(AL10.AL_NO_ERROR, AL10.alGetError());
    }
}
