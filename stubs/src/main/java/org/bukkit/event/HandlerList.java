// Stand-in for Paper's org.bukkit.event.HandlerList API (the real Paper API is not served here).
package org.bukkit.event;

/**
 * The per-event-type handler list every event class exposes. The stand-in's plug-in manager keeps
 * the registrations itself, so this list only has to exist.
 */
public final class HandlerList {
    public HandlerList() {
    }
}
