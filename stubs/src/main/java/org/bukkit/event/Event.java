// Stand-in for Paper's org.bukkit.event.Event API (the real Paper API is not served here).
package org.bukkit.event;

/** Something that happened on the server; the plug-in manager hands it to the matching handlers. */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    /** Async events are fired off the main thread (e.g. the pre-login check). */
    protected Event(boolean async) {
        this.async = async;
    }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
