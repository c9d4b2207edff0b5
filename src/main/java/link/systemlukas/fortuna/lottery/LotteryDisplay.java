/*
 * Repaints one shared boss bar and an optional action bar from the service's current round each
 * time update is called. It tracks who currently sees the bar so that show and hide calls go out
 * only when a player's state changes. All per-player calls go through sched.entity, and the shown
 * map is the only state kept between calls.
 */
package link.systemlukas.fortuna.lottery;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.config.Settings;
import link.systemlukas.fortuna.crate.PlayerCache;
import link.systemlukas.fortuna.storage.LotteryStore;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sched;
import link.systemlukas.fortuna.util.TimeFormat;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Renders the lottery display: one global boss bar and/or an action-bar
 * showing the countdown, pool and ticket count, visible within the configured
 * window to players who have not turned it off.
 */
final class LotteryDisplay {

    private final Sched sched;
    private final Supplier<Runtime> runtime;
    private final LotteryService service;
    private final PlayerCache cache;

    /**
     * Single instance shared by all viewers, so setting its name, progress and colour reaches
     * everyone who has it shown.
     */
    private final BossBar bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
    /**
     * Stores the Player object the bar was shown to; the identity check in update treats a
     * rejoined player's new object as not shown, so the bar is shown again.
     */
    private final Map<UUID, Player> shown = new ConcurrentHashMap<>();

    LotteryDisplay(Sched sched, Supplier<Runtime> runtime, LotteryService service, PlayerCache cache) {
        this.sched = sched;
        this.runtime = runtime;
        this.service = service;
        this.cache = cache;
    }

    /** Repaints the boss bar and actionbar from the current round state. */
    void update(Duration left, boolean drawing) {
        Runtime rt = runtime.get();
        Settings.Lottery cfg = rt.settings().lottery();
        Messages m = rt.messages();
        // A negative time left, as when the draw is overdue, counts as outside the window and
        // hides the display.
        boolean within = !left.isNegative() && left.compareTo(cfg.showCountdownWithin()) <= 0;
        boolean wantBar = cfg.display() == Settings.Display.BOSSBAR || cfg.display() == Settings.Display.BOTH;
        boolean wantAction = cfg.display() == Settings.Display.ACTIONBAR || cfg.display() == Settings.Display.BOTH;

        LotteryStore.Round round = service.round();
        Component text = drawing
                ? m.bare("lottery.bar-drawing")
                : m.bare("lottery.bar",
                Messages.text("time", TimeFormat.compact(left)),
                Messages.component("pool", service.money(round.pool())),
                Messages.text("tickets", round.ticketsSold()));

        // max(1, ...) keeps the divisor non-zero; progress is left over cycle clamped to 0..1, so
        // a 1 h cycle with 15 min left gives 0.25.
        double cycle = Math.max(1, service.cycle().toMillis());
        bar.name(text);
        bar.progress((float) Math.max(0.0, Math.min(1.0, left.toMillis() / cycle)));
        // getSeconds truncates, so the bar turns red once less than a full minute is left.
        bar.color(left.getSeconds() < 60 ? BossBar.Color.RED : BossBar.Color.YELLOW);

        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players with no cached settings see the display by default.
            boolean pref = cache.get(p.getUniqueId()).map(s -> s.lotteryBar).orElse(true);
            boolean show = within && pref;
            boolean on = shown.get(p.getUniqueId()) == p;
            // Show and hide calls go out only on a change of state, while the action bar below is
            // resent on every update.
            if (wantBar && show && !on) {
                shown.put(p.getUniqueId(), p);
                sched.entity(p, () -> p.showBossBar(bar));
            } else if ((!wantBar || !show) && on) {
                shown.remove(p.getUniqueId());
                sched.entity(p, () -> p.hideBossBar(bar));
            }
            if (wantAction && show) {
                sched.entity(p, () -> p.sendActionBar(text));
            }
        }
        // Drops ids of players who are no longer online; if they come back they count as not shown
        // and get the bar again.
        shown.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
    }
}
