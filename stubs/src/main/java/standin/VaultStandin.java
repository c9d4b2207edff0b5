// Stand-in server: the `Vault` plug-in (in-memory economy and a permission provider whose playerAdd grants the node).
package standin;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.plugin.configuration.PluginMeta;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/** Registers its providers with the services manager when enabled, before plug-ins in plugins/ enable. */
final class VaultStandin implements Plugin {
    private final StandinServer server;
    private final EconomyImpl economy = new EconomyImpl();
    private final PermissionImpl permission = new PermissionImpl();
    private volatile boolean enabled;

    VaultStandin(StandinServer server) {
        this.server = server;
    }

    EconomyImpl economy() {
        return economy;
    }

    @Override
    public String getName() {
        return "Vault";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return new PluginDescription("Vault", "stand-in", VaultStandin.class.getName(), java.util.List.of(),
                java.util.List.of(), Map.of(), Map.of());
    }

    @Override
    public void onEnable() {
        enabled = true;
        server.getServicesManager().register(Economy.class, economy, this);
        server.getServicesManager().register(Permission.class, permission, this);
    }

    @Override
    public void onDisable() {
        enabled = false;
    }

    /** Balances per player id, starting at 0; kept as decimals so cents do not drift. */
    final class EconomyImpl implements Economy {
        private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();

        @Override
        public String getName() {
            return "Vault stand-in economy";
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return balance(player.getUniqueId()).doubleValue() >= amount;
        }

        BigDecimal balance(UUID id) {
            return balances.getOrDefault(id, BigDecimal.ZERO);
        }

        void set(UUID id, BigDecimal amount) {
            balances.put(id, amount);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return refuse(player, amount, "Cannot deposit negative funds");
            BigDecimal now = balance(player.getUniqueId()).add(BigDecimal.valueOf(amount));
            balances.put(player.getUniqueId(), now);
            return new EconomyResponse(amount, now.doubleValue(), EconomyResponse.ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return refuse(player, amount, "Cannot withdraw negative funds");
            BigDecimal before = balance(player.getUniqueId());
            BigDecimal now = before.subtract(BigDecimal.valueOf(amount));
            if (now.signum() < 0) return refuse(player, amount, "Insufficient funds");
            balances.put(player.getUniqueId(), now);
            return new EconomyResponse(amount, now.doubleValue(), EconomyResponse.ResponseType.SUCCESS, null);
        }

        private EconomyResponse refuse(OfflinePlayer player, double amount, String why) {
            return new EconomyResponse(amount, balance(player.getUniqueId()).doubleValue(), EconomyResponse.ResponseType.FAILURE, why);
        }

        /** e.g. $12.50, with thousands separators. */
        @Override
        public String format(double amount) {
            return String.format(Locale.ROOT, "$%,.2f", amount);
        }
    }

    /** Grants go to the server's permission table, so the player holds the node from then on. */
    final class PermissionImpl extends Permission {
        @Override
        public boolean playerAdd(String world, OfflinePlayer player, String node) {
            // The world argument is ignored, so the node is granted by player id for every world,
            // and true comes back without any check. Vault's own Permission instead passes the
            // world and the player's name on to the provider's name-based playerAdd.
            server.permissions().grant(player.getUniqueId(), node);
            return true;
        }
    }
}
