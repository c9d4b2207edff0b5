// Stand-in for Paper's org.bukkit.OfflinePlayer API (the real Paper API is not served here).
package org.bukkit;

import java.util.UUID;

/** A player known by id, online or not; Vault and PlaceholderAPI take players as this type. */
public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
