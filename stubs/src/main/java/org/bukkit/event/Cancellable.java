// Stand-in for Paper's org.bukkit.event.Cancellable API (the real Paper API is not served here).
package org.bukkit.event;

/** An event whose outcome a handler can stop; the firing code checks isCancelled afterwards. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
