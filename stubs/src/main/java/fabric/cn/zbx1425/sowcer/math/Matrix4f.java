// Stand-in for the scripting add-on (MTR steam loco / ANTE; not served by any registry here): the renderer's 4x4 matrix (renderer not modelled).
package fabric.cn.zbx1425.sowcer.math;

public class Matrix4f {
}
