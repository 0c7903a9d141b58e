// Stand-in for Fabric API's Event: listeners called through invoker() in the order registered.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** invokerOf builds the invoker that calls every listener of the (live) list */
    public Event(Function<List<T>, T> invokerOf) {
        invoker = invokerOf.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }

    /** Drops every listener of every event (a fresh server in the same JVM). */
    public static void resetAll() { for (Event<?> e : ALL) e.listeners.clear(); }
}
