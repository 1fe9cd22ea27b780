// Stand-in for the scripting add-on (MTR steam loco / ANTE; not served by any registry here): an eye-candy script's draw calls and result,
// committed to the renderer's scheduler each frame.
package fabric.cn.zbx1425.mtrsteamloco.render.scripting.eyecandy;

import fabric.cn.zbx1425.sowcer.math.Matrix4f;
import fabric.cn.zbx1425.sowcerext.reuse.DrawScheduler;

import java.util.LinkedHashMap;
import java.util.Map;

public class EyeCandyScriptContext {
    private final Map<Object, DrawCall> drawCalls = new LinkedHashMap<>();
    private DrawCall scriptResult;

    public void drawCall(Object key, DrawCall drawCall) { drawCalls.put(key, drawCall); }

    public void setScriptResult(DrawCall scriptResult) { this.scriptResult = scriptResult; }

    public void commit(DrawScheduler drawScheduler, Matrix4f basePose, Matrix4f worldPose, int light) {
        for (DrawCall drawCall : drawCalls.values()) drawCall.commit(drawScheduler, basePose, worldPose, light);
        if (scriptResult != null) scriptResult.commit(drawScheduler, basePose, worldPose, light);
    }

    public interface DrawCall {
        void commit(DrawScheduler drawScheduler, Matrix4f basePose, Matrix4f worldPose, int light);
    }
}
