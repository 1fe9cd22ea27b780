// Stand-in for the scripting add-on (MTR steam loco / ANTE; not served by any registry here): runs script code with Rhino.
package fabric.cn.zbx1425.mtrsteamloco.render.scripting;

import net.minecraft.class_2960;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ScriptResourceUtil {
    /** Evaluates the code in scope, named after the identifier in error messages; returns its value. */
    public static Object executeScript(Context rhinoCtx, Scriptable scope, class_2960 identifier, String code) {
        return rhinoCtx.evaluateString(scope, code, identifier.toString(), 1, null);
    }
}
