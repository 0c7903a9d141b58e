// Stands in for Bukkit's org.bukkit.event.Event.
package org.bukkit.event;

/**
 * Has no abstract getHandlers, which every Bukkit event must supply.
 */
public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }
    protected Event(boolean isAsync) { this.async = isAsync; }

    public final boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
}
