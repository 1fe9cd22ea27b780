// Stand-in for the scripting add-on (MTR steam loco / ANTE; not served by any registry here): its float vector.
package forge.cn.zbx1425.sowcer.math;

public record Vector3f(float x, float y, float z) {
}
