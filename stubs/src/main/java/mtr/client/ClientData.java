// Stand-in for the railway mod (MTR; not served by any registry here): the client's trains.
package mtr.client;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import mtr.data.TrainClient;

public class ClientData {
    public static final Set<TrainClient> TRAINS = new CopyOnWriteArraySet<>();
}
