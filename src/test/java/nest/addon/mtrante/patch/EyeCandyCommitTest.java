/*
 * Checks that EyeCandyScriptContext.commit, as patched, runs each draw call and then the script
 * result even when some of them throw. Call records "name light" in a shared static list, and
 * throws instead for names starting with broken.
 */
package nest.addon.mtrante.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fabric.cn.zbx1425.mtrsteamloco.render.scripting.eyecandy.EyeCandyScriptContext;
import fabric.cn.zbx1425.sowcer.math.Matrix4f;
import fabric.cn.zbx1425.sowcerext.reuse.DrawScheduler;

import java.util.ArrayList;
import java.util.List;

import nest.addon.mtrante.TestGame;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

class EyeCandyCommitTest {
    static final List<String> COMMITTED = new ArrayList<>();

    /** Public: the mixin finds commit by reflection. */
    public static class Call implements EyeCandyScriptContext.DrawCall {
        private final String name;

        Call(String name) {
            this.name = name;
        }

        @Override
        public void commit(DrawScheduler drawScheduler, Matrix4f basePose, Matrix4f worldPose, int light) {
            if (name.startsWith("broken")) throw new IllegalStateException(name);
            COMMITTED.add(name + " " + light);
        }
    }

    @Test
    @DisplayName("eye-candy commit runs every draw call and the script result, past failing ones")
    void commitsEveryDrawCallPastFailures() throws Exception {
        TestGame.get();
        // Cleared so only this test's commits are counted.
        COMMITTED.clear();
        final EyeCandyScriptContext context = new EyeCandyScriptContext();
        context.drawCall("a", new Call("a"));
        context.drawCall("b", new Call("broken b"));
        context.drawCall("c", new Call("c"));
        context.setScriptResult(new Call("result"));
        context.commit(new DrawScheduler(), new Matrix4f(), new Matrix4f(), 15);
        // broken b threw, yet c and the result still ran, in order, each with light 15.
        assertEquals(List.of("a 15", "c 15", "result 15"), COMMITTED);
        // A failing script result does not escape either.
        context.setScriptResult(new Call("broken result"));
        context.commit(new DrawScheduler(), new Matrix4f(), new Matrix4f(), 7);
        // The second commit adds a and c with light 7. The throwing result adds nothing, and
        // commit still returns.
        assertEquals(List.of("a 15", "c 15", "result 15", "a 7", "c 7"), COMMITTED);
    }
}
