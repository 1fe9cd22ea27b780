/*
 * Replaces EyeCandyScriptContext.commit. At the method's head, it reads the context's drawCalls
 * map and scriptResult by reflection. It calls commit with the same arguments on each draw call
 * and then on the script result, and cancels the original body. Each call has its own try, so a
 * failing entry is logged and the rest still run; any other failure is logged too.
 */
package nest.addon.mtrante.patch.mixin;

import fabric.cn.zbx1425.mtrsteamloco.render.scripting.eyecandy.EyeCandyScriptContext;
import fabric.cn.zbx1425.sowcer.math.Matrix4f;
import fabric.cn.zbx1425.sowcerext.reuse.DrawScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EyeCandyScriptContext.class, remap = false)
public class EyeCandyScriptContextMixin {
    @Inject(
            method = "commit(Lfabric/cn/zbx1425/sowcerext/reuse/DrawScheduler;Lfabric/cn/zbx1425/sowcer/math/Matrix4f;Lfabric/cn/zbx1425/sowcer/math/Matrix4f;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void onCommit(DrawScheduler drawScheduler, Matrix4f basePose, Matrix4f worldPose,int light, CallbackInfo ci) {
        try {
            Object self = this;
            Class<?> ctxClass = self.getClass();

            // getDeclaredField looks only at the runtime class itself. If the field is not
            // declared there, the exception lands in the outer catch and nothing is committed on
            // this call.
            Field drawCallsField = ctxClass.getDeclaredField("drawCalls");
            drawCallsField.setAccessible(true);
            Object drawCallsObj = drawCallsField.get(self);

            // The loop runs over a copy of the map's values, so the map can change during a commit
            // without disturbing it; if drawCalls is not a Map, the copy stays empty.
            Collection<?> snapshot = new ArrayList<>();
            if (drawCallsObj instanceof Map<?, ?> map) {
                snapshot = new ArrayList<>(map.values());
            }
            Field scriptResultField = ctxClass.getDeclaredField("scriptResult");
            scriptResultField.setAccessible(true);
            Object scriptResultObj = scriptResultField.get(self);


            // getMethod needs these exact parameter types and finds only public commit methods.
            Class<?>[] paramTypes = new Class<?>[] { DrawScheduler.class, Matrix4f.class, Matrix4f.class ,int.class};

            for (Object entry : snapshot) {
                try {
                    Method commitMethod = entry.getClass().getMethod("commit", paramTypes);
                    commitMethod.invoke(entry, drawScheduler, basePose, worldPose ,light);
                } catch (Throwable inner) {
                    System.err.println("[MTR-ANTE-PATCH] Error while committing drawCall: " + entry);
                    inner.printStackTrace();
                }
            }

            if (scriptResultObj != null) {
                try {
                    Method commitMethod = scriptResultObj.getClass().getMethod("commit", paramTypes);
                    commitMethod.invoke(scriptResultObj, drawScheduler, basePose, worldPose ,light);
                } catch (Throwable inner) {
                    System.err.println("[MTR-ANTE-PATCH] Error while committing scriptResult");
                    inner.printStackTrace();
                }
            }

        } catch (Throwable outer) {
            System.err.println("[MTR-ANTE-PATCH] Unexpected error in EyeCandyScriptContextMixin.onCommit");
            outer.printStackTrace();
        }

        // always prevent original method
        ci.cancel();
    }
}
