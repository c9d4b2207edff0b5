package link.systemlukas.fortuna.crate;

import java.math.BigDecimal;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/** Thin wrapper around the Vault {@code Economy} provider. Only ever loaded when Vault is present. */
public final class EconomyHook {

    /**
     * Referencing Vault types only inside this class keeps servers without Vault from failing to
     * load Economy.
     */
    private final net.milkbowl.vault.economy.Economy economy;

    private EconomyHook(net.milkbowl.vault.economy.Economy economy) {
        this.economy = economy;
    }

    /** The registered economy provider, or {@code null} if none is (yet) registered. */
    public static EconomyHook tryCreate(JavaPlugin plugin) {
        RegisteredServiceProvider<net.milkbowl.vault.economy.Economy> rsp =
                plugin.getServer().getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class);
        return rsp == null ? null : new EconomyHook(rsp.getProvider());
    }

    /** The name of the Vault economy provider. */
    public String providerName() {
        return economy.getName();
    }

    public boolean has(OfflinePlayer player, BigDecimal amount) {
        // Amounts are passed as double, so BigDecimal precision beyond a double is lost; 0.1
        // becomes the nearest double.
        return economy.has(player, amount.doubleValue());
    }

    public boolean deposit(OfflinePlayer player, BigDecimal amount) {
        EconomyResponse r = economy.depositPlayer(player, amount.doubleValue());
        // transactionSuccess is false whenever the provider refuses, for example for insufficient
        // funds; no exception is thrown.
        return r.transactionSuccess();
    }

    public boolean withdraw(OfflinePlayer player, BigDecimal amount) {
        EconomyResponse r = economy.withdrawPlayer(player, amount.doubleValue());
        return r.transactionSuccess();
    }

    /** The provider's own formatting. */
    public String format(BigDecimal amount) {
        return economy.format(amount.doubleValue());
    }
}
