/*
 * Plays mono 16-bit PCM through OpenAL as positioned sources and keeps the OpenAL listener on the
 * client player. play builds a source with one buffer and returns its id. Callers pass that id to
 * updateSource, setVolume, update, clearQueue and stopAndDelete. update(int, short[], int) streams
 * further chunks onto the same source. register hooks the client tick so that, once per tick,
 * update(player) moves the listener to the player's position and facing.
 */
package nest.addon.mtrante.patch.audio;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_746;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.system.MemoryUtil;

@Environment(EnvType.CLIENT)
public class Pcm3DAudio {
    public static int play(short[] pcm, int sampleRate, double x, double y, double z) {
        // Each sample takes two bytes. The short view writes into the same native memory and
        // leaves bufferData's position at 0, so alBufferData reads from the start.
        ByteBuffer bufferData = MemoryUtil.memAlloc(pcm.length * 2);
        ShortBuffer shortBuffer = bufferData.asShortBuffer();
        shortBuffer.put(pcm);
        bufferData.limit(pcm.length * 2);


        int buffer = AL10.alGenBuffers();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, bufferData, sampleRate);

        int source = AL10.alGenSources();
        AL10.alSourcef(source, AL10.AL_GAIN, 1);
        AL10.alSourcef(source, AL10.AL_PITCH, 1.0F);

        // 距離モデルをAL_LINEAR_DISTANCEに設定
        AL10.alSourcei(source, AL10.AL_DISTANCE_MODEL, AL11.AL_LINEAR_DISTANCE);

        // Under the linear model, with reference distance 1, max distance 16 and rolloff 1, gain
        // is 1 - (d - 1) / 15 between those distances: at d = 8.5 it is 0.5, and from 16 on it is
        // 0.
        AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, 16.0f);

        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1.0f);
        AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, 1.0f);

        AL10.alSourcefv(source, AL10.AL_POSITION, new float[]{(float) x, (float) y, (float) z});

        AL10.alSourceQueueBuffers(source, buffer);

        AL10.alSourcePlay(source);


        // alBufferData has already copied the samples into the OpenAL buffer, so the native memory
        // can be freed right after the upload.
        MemoryUtil.memFree(bufferData);

        // The source id is the handle for every other method; the buffer id is not returned and is
        // read back from the source in stopAndDelete.
        return source;
    }

    //自動周期更新
    public static void register() {
        // Runs after every client tick. A missing player only logs a line, and any exception is
        // printed and swallowed so it does not escape into the tick event.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                if (!Objects.isNull(client.field_1724)) {
                    update(client.field_1724);
                } else {
                    System.out.println("client.player → null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private static void update(class_746 player) {
        AL10.alListener3f(AL10.AL_POSITION, (float) player.method_19538().method_10216(), (float) player.method_19538().method_10214(), (float) player.method_19538().method_10215());
        updateOrientation(player);
    }

    /**
     * Scratch array shared across ticks: the first three values are the facing direction and the
     * last three the up vector, the layout AL_ORIENTATION takes.
     */
    private static final float[] ORIENTATION = new float[6];

    private static void updateOrientation(class_746 player) {
        float yaw = player.method_36454();
        float pitch = player.method_36455();
        // Example: yaw 0 and pitch 0 give a facing of (0, 0, 1), and yaw 90 gives (-1, 0, 0);
        // pitch changes only the y part, and up stays (0, 1, 0).
        ORIENTATION[0] = (float) (-Math.sin(Math.toRadians(yaw)));
        ORIENTATION[1] = (float) (-Math.sin(Math.toRadians(pitch)));
        ORIENTATION[2] = (float) (Math.cos(Math.toRadians(yaw)));
        ORIENTATION[3] = 0.0F;
        ORIENTATION[4] = 1.0F;
        ORIENTATION[5] = 0.0F;
        AL10.alListenerfv(AL10.AL_ORIENTATION, ORIENTATION);
    }


    //play()が返したint(source)の位置を変える
    public static void updateSource(int sourceId, float x, float y, float z) {
        AL10.alSourcefv(sourceId, AL10.AL_POSITION, new float[]{x, y, z});
    }


    //再生停止削除
    public static void stopAndDelete(int source) {
        // A source id of 0 is treated as nothing to delete.
        if (source == 0) return;

        // 再生停止
        int buffer = AL10.alGetSourcei(source, AL10.AL_BUFFER);
        // Stopping marks every queued buffer as processed, which is what lets all of them be
        // unqueued.
        AL10.alSourceStop(source);
        // update()でキューに積まれた他のバッファも外して削除
        int queued = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
        while (queued-- > 0) {
            int queuedBuffer = AL10.alSourceUnqueueBuffers(source);
            if (queuedBuffer != buffer) AL10.alDeleteBuffers(queuedBuffer);
        }
        AL10.alDeleteSources(source);

        // バッファ削除
        if (buffer != 0) {
            AL10.alDeleteBuffers(buffer);
        }
    }

    //音量調節
    public static void setVolume(int source, float volume) {
        // 1 keeps the sample level and 0 silences the source; the value is not clamped here.
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }

    /**
     * Appends one chunk to an existing source. Processed buffers are unqueued and deleted first.
     * The chunk is then dropped if more than 6 buffers are still queued, so at most 7 remain after
     * a call. A source that has stopped, for example after running out of data, is started again.
     */
    public static void update(int source, short[] pcm, int sampleRate) {
        ByteBuffer bufferData = MemoryUtil.memAlloc(pcm.length * 2);
        bufferData.asShortBuffer().put(pcm);
        int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        while (processed-- > 0) {
            int oldBuffer = AL10.alSourceUnqueueBuffers(source);
            AL10.alDeleteBuffers(oldBuffer);
        }
        int queued = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
        if (queued > 6) {
            // The native memory is freed on this early return as well.
            MemoryUtil.memFree(bufferData);
            return;
        }
        int newBuffer = AL10.alGenBuffers();
        AL10.alBufferData(newBuffer, AL10.AL_FORMAT_MONO16, bufferData, sampleRate);
        AL10.alSourceQueueBuffers(source, newBuffer);
        int state = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
        if (state != AL10.AL_PLAYING) {
            AL10.alSourcePlay(source);
        }

        MemoryUtil.memFree(bufferData);
    }

    public static void clearQueue(int source) {
        // 再生中のバッファは外せないので、停止してすべて処理済みにする
        AL10.alSourceStop(source);
        // The loop keeps one buffer: with 4 queued it unqueues and deletes 3, leaving 1 on the
        // source.
        int queued = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
        while (queued-- > 1) {
            int buf = AL10.alSourceUnqueueBuffers(source);
            AL10.alDeleteBuffers(buf);
        }
    }


}
