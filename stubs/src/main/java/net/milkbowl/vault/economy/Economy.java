// Stand-in for Vault's net.milkbowl.vault.economy.Economy API (the real Vault API is not served here).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy provider registered with the services manager; amounts are in the server's currency. */
public interface Economy {

    String getName();

    boolean has(OfflinePlayer player, double amount);

    /** Adds money; a refusal is reported in the response, never thrown. */
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    /** Takes money; a refusal (e.g. too little balance) is reported in the response, never thrown. */
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    /** The amount as players should see it, with the currency. */
    String format(double amount);
}
