// Stand-in for Paper's org.bukkit.event.Listener API (the real Paper API is not served here).
package org.bukkit.event;

/** Marker for classes whose @EventHandler methods get registered. */
public interface Listener {
}
