// Stand-in for Paper's org.bukkit.plugin.PluginManager API (the real Paper API is not served here).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Finds plug-ins and dispatches events to their listeners. */
public interface PluginManager {
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    /** Registers every {@code @EventHandler} method of the listener (one Event parameter). */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the matching handlers by priority LOWEST..MONITOR, skipping ignoreCancelled ones for cancelled events. */
    void callEvent(Event event);

    /** Calls onDisable now; it does not end a running onEnable. */
    void disablePlugin(Plugin plugin);
}
