/*
 * Answers PlaceholderAPI requests under the "fortuna" identifier by routing on the lowercased
 * parameter. Parameters starting with "lottery_" go to a separate switch backed by LotteryService.
 * The rest read the requesting player's PlayerCache state, and pity values also read the crate's
 * config from CrateRegistry. Per-player values fall back to "0" when there is no player or no
 * cached state, and unrecognised parameters yield null.
 */
package link.systemlukas.fortuna.placeholder;

import java.util.Locale;
import java.util.function.Supplier;

import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.crate.CrateRegistry;
import link.systemlukas.fortuna.crate.PlayerCache;
import link.systemlukas.fortuna.lottery.LotteryService;
import link.systemlukas.fortuna.storage.LotteryStore;
import link.systemlukas.fortuna.util.Format;
import link.systemlukas.fortuna.util.TimeFormat;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PlaceholderAPI bridge. Per-player key, open and pity values are read from the
 * {@link PlayerCache}.
 *
 * <p>Placeholders:
 * <ul>
 *   <li>{@code %fortuna_keys_<crate>%}, {@code %fortuna_keys_total%}</li>
 *   <li>{@code %fortuna_opens_<crate>%}, {@code %fortuna_opens_total%}</li>
 *   <li>{@code %fortuna_pity_<crate>%} opens until guaranteed ({@code "-"} when pity is disabled),
 *       {@code %fortuna_pity_misses_<crate>%} miss streak</li>
 *   <li>{@code %fortuna_lottery_pool%} {@code tickets} {@code tickets_total} {@code players}
 *       {@code countdown} {@code seconds} {@code price} {@code round} {@code last_winner}
 *       {@code last_amount} ({@code "-"} when disabled / no data)</li>
 * </ul>
 */
public final class FortunaExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final CrateRegistry registry;
    private final PlayerCache cache;
    private final LotteryService lottery;

    public FortunaExpansion(JavaPlugin plugin, Supplier<link.systemlukas.fortuna.Runtime> runtime,
                            CrateRegistry registry, PlayerCache cache, LotteryService lottery) {
        this.plugin = plugin;
        this.registry = registry;
        this.cache = cache;
        this.lottery = lottery;
    }

    @Override public String getIdentifier() { return "fortuna"; }
    @Override public String getAuthor() { return "Example Author"; }
    @Override public String getVersion() { return plugin.getPluginMeta().getVersion(); }
    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercasing with Locale.ROOT makes matching case-insensitive regardless of server
        // locale, so "Keys_Vote" reads crate "vote".
        String key = params.toLowerCase(Locale.ROOT);

        if (key.startsWith("lottery_")) {
            // Strips the 8-character "lottery_" prefix, e.g. "lottery_pool" becomes "pool".
            return lottery(player, key.substring(8));
        }

        // s is null both for a null player and for a player with no cached entry; every branch
        // below maps that to "0", or to zero misses for pity.
        PlayerCache.State s = player == null ? null : cache.get(player.getUniqueId()).orElse(null);

        // The exact "_total" keys are tested before the "keys_"/"opens_" prefixes, otherwise
        // "keys_total" would be read as the balance of a crate named "total".
        if (key.equals("keys_total")) return s == null ? "0" : String.valueOf(s.keys.values().stream().mapToLong(Long::longValue).sum());
        if (key.equals("opens_total")) return s == null ? "0" : String.valueOf(s.totalOpens());

        if (key.startsWith("keys_")) return s == null ? "0" : String.valueOf(s.keys(key.substring(5)));
        if (key.startsWith("opens_")) return s == null ? "0" : String.valueOf(s.opens(key.substring(6)));
        // Must precede the "pity_" check, since "pity_misses_vote" also starts with "pity_" and
        // would look up crate "misses_vote"; substring(12) drops "pity_misses_".
        if (key.startsWith("pity_misses_")) return s == null ? "0" : String.valueOf(s.misses.getOrDefault(key.substring(12), 0));
        if (key.startsWith("pity_")) {
            Crate c = registry.get(key.substring(5));
            // An unknown crate id is treated the same as disabled pity and shows "-".
            if (c == null || !c.pity().enabled()) return "-";
            // Misses are looked up by the crate's own id, and a missing player counts as zero
            // misses.
            return String.valueOf(c.pity().opensUntilGuarantee(s == null ? 0 : s.misses.getOrDefault(c.id(), 0)));
        }
        // null marks the parameter as unrecognised to PlaceholderAPI.
        return null;
    }

    private String lottery(OfflinePlayer player, String key) {
        // A disabled lottery answers "-" for every lottery key, including unknown ones.
        if (!lottery.enabled()) return "-";
        LotteryStore.Round round = lottery.round();
        return switch (key) {
            case "pool" -> lottery.moneyPlain(round.pool());
            case "price" -> lottery.moneyPlain(lottery.config().orElseThrow().ticketPrice());
            case "tickets" -> player == null ? "0" : String.valueOf(lottery.ticketsOf(player.getUniqueId()));
            case "tickets_total" -> String.valueOf(round.ticketsSold());
            case "players" -> String.valueOf(round.participants());
            case "round" -> String.valueOf(round.id());
            case "countdown" -> TimeFormat.compact(lottery.untilDraw());
            // Clamped so a draw time already passed shows 0 rather than a negative count.
            case "seconds" -> String.valueOf(Math.max(0, lottery.untilDraw().getSeconds()));
            // Shows "-" until a previous round exists and has been drawn; several winners are
            // joined as "A, B".
            case "last_winner" -> lottery.last() == null ? "-"
                    : lottery.last().drawn() ? String.join(", ", lottery.last().winners()) : "-";
            case "last_amount" -> lottery.last() == null || !lottery.last().drawn()
                    ? "-" : Format.amount(lottery.last().topPrize());
            default -> null;
        };
    }
}
