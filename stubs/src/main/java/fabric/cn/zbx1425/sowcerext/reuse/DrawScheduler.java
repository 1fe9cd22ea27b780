// Stand-in for the scripting add-on (MTR steam loco / ANTE; not served by any registry here): the renderer's draw queue (renderer not modelled).
package fabric.cn.zbx1425.sowcerext.reuse;

public class DrawScheduler {
}
