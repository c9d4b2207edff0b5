// Stand-in for Vault's net.milkbowl.vault.permission.Permission API (the real Vault API is not served here).
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;

/** A permission provider registered with the services manager. A null world means "in every world". */
public abstract class Permission {

    /** Grants the node; true when it was granted. */
    public abstract boolean playerAdd(String world, OfflinePlayer player, String permission);
}
