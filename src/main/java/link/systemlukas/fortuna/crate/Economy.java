package link.systemlukas.fortuna.crate;

import java.math.BigDecimal;

import link.systemlukas.fortuna.util.Format;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Optional Vault integration for economy and permissions.
 * Resolved lazily on first use, so the plugin loads on servers without Vault or without
 * an economy provider.
 */
public final class Economy {

    private final JavaPlugin plugin;
    /**
     * Only a found provider is cached. While the value is null, each call looks it up again, so a
     * provider registered after startup is still picked up.
     */
    private volatile EconomyHook economy;
    private volatile Permission permission;

    public Economy(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean vaultPresent() {
        return Bukkit.getPluginManager().isPluginEnabled("Vault");
    }

    /** The registered economy provider, or {@code null} if absent (not yet registered counts as absent). */
    public EconomyHook economy() {
        // Two threads may both look the provider up, and the last write wins; both get the same
        // registration.
        EconomyHook hook = economy;
        if (hook == null && vaultPresent()) {
            hook = EconomyHook.tryCreate(plugin);
            economy = hook;
        }
        return hook;
    }

    /** Whether an economy provider is available. */
    public boolean available() {
        return economy() != null;
    }

    /** The provider's formatting, falling back to a plain amount without an economy. */
    public String format(BigDecimal amount) {
        EconomyHook eco = economy();
        return eco == null ? Format.amount(amount) : eco.format(amount);
    }

    /**
     * Grants a permission node via the Vault {@code Permission} provider.
     *
     * @return whether the grant was applied; {@code false} when no provider exists
     */
    public boolean grantPermission(OfflinePlayer player, String node) {
        Permission perm = permission;
        if (perm == null && vaultPresent()) {
            RegisteredServiceProvider<Permission> rsp = plugin.getServer()
                    .getServicesManager().getRegistration(Permission.class);
            perm = rsp == null ? null : rsp.getProvider();
            permission = perm;
        }
        // The cast picks the world-name overload, and a null world name grants the node globally.
        // Once found, the permission provider is never looked up again.
        return perm != null && perm.playerAdd((String) null, player, node);
    }
}
