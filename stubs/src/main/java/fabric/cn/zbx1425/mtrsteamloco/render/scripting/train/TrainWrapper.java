// Stand-in for the scripting add-on (MTR steam loco / ANTE; not served by any registry here): what a train script sees of its train.
package fabric.cn.zbx1425.mtrsteamloco.render.scripting.train;

import mtr.data.TrainClient;

public class TrainWrapper {
    public final TrainClient train;
    public final long id;

    public TrainWrapper(TrainClient train) {
        this.train = train;
        id = train.id;
    }
}
