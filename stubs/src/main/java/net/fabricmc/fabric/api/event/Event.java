// Stand-in for the Fabric API (not served by any registry here): an event's listeners, in registration order.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    /** The listeners, for the game to call. */
    public List<T> listeners() { return listeners; }
}
