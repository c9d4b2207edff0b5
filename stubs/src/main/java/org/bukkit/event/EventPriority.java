// Stand-in for Paper's org.bukkit.event.EventPriority API (the real Paper API is not served here).
package org.bukkit.event;

/** Handler order: declared from first to last run; MONITOR handlers run last and only observe. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
