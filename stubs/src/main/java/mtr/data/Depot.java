// Stand-in for the railway mod (MTR; not served by any registry here): a depot, the routes its trains run.
package mtr.data;

import java.util.ArrayList;
import java.util.List;

public class Depot {
    public final long id;
    public final List<Long> routeIds = new ArrayList<>();

    public Depot(long id) {
        this.id = id;
    }
}
