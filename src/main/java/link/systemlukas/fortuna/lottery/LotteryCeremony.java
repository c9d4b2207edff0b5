/*
 * Runs the lottery's presentation through the scheduler wrapper. countdown sends a one-time chat
 * notice and per-second titles as the draw nears. announceQuick prints the results at once. reveal
 * queues a chain of timed steps that ends with the next-draw message and the caller's done
 * callback. The two volatile flags are shared by countdown and reveal, and reset re-arms them both
 * when the time left rises above the countdown window and at the end of a reveal.
 */
package link.systemlukas.fortuna.lottery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.config.Settings;
import link.systemlukas.fortuna.storage.LotteryStore;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sched;
import link.systemlukas.fortuna.util.TimeFormat;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.FireworkEffect;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stretches the reveal into a short show via the scheduler: countdown titles,
 * a drum roll, and the winner reveal. Holds no mutable lottery state besides
 * presentation flags.
 */
final class LotteryCeremony {

    /**
     * Only these seconds get a title and a hat sound; earlier seconds of the countdown window only
     * move lastAnnounced.
     */
    private static final int[] TITLE_SECONDS = {5, 4, 3, 2, 1};

    private final JavaPlugin plugin;
    private final Sched sched;
    private final Supplier<Runtime> runtime;
    private final LotteryService service;

    /**
     * Lowest whole second already handled; MAX_VALUE means none yet, so the first second inside
     * the window passes the s >= lastAnnounced check.
     */
    private volatile long lastAnnounced = Long.MAX_VALUE;
    /**
     * Set by the first handled second so the countdown-start chat notice goes out once per round.
     */
    private volatile boolean startAnnounced;

    LotteryCeremony(JavaPlugin plugin, Sched sched, Supplier<Runtime> runtime, LotteryService service) {
        this.plugin = plugin;
        this.sched = sched;
        this.runtime = runtime;
        this.service = service;
    }

    /**
     * Re-arms both flags so the next countdown starts from its first second and sends the chat
     * notice again.
     */
    void reset() {
        lastAnnounced = Long.MAX_VALUE;
        startAnnounced = false;
    }

    /** Drives the pre-draw countdown titles. */
    void countdown(Duration left) {
        Runtime rt = runtime.get();
        Settings.Ceremony cfg = rt.settings().lottery().ceremony();
        if (!cfg.enabled()) {
            return;
        }
        // Rounds up to whole seconds: 4001 ms gives 5 and 4000 ms gives 4, so "5" stays up until
        // exactly 4 s remain.
        long s = (left.toMillis() + 999L) / 1000L;
        // Leaving the window, for example when the draw moves later, clears the flags so the
        // countdown is announced again.
        if (s > cfg.countdownSeconds()) {
            reset();
            return;
        }
        // Only strictly falling seconds pass, so several calls within the same second act once,
        // and 0 or less never acts.
        if (s < 1 || s >= lastAnnounced) {
            return;
        }
        lastAnnounced = s;
        Messages m = rt.messages();
        if (!startAnnounced) {
            startAnnounced = true;
            Bukkit.getServer().sendMessage(m.chat("lottery.countdown-start",
                    Messages.text("seconds", s),
                    Messages.component("pool", service.money(service.round().pool())),
                    Messages.text("tickets", service.round().ticketsSold())));
        }
        for (int t : TITLE_SECONDS) {
            if (t == s) {
                Bukkit.getServer().showTitle(Title.title(
                        Messages.parse("<#f5c04a><bold>" + s + "</bold>"),
                        m.bare("lottery.countdown-subtitle"),
                        Title.Times.times(Duration.ZERO, Duration.ofMillis(900), Duration.ofMillis(100))));
                // Pitch climbs as the count falls: s=5 gives 0.8 and s=1 gives 0.8+4*0.15=1.4.
                play("minecraft:block.note_block.hat", 0.9f, 0.8f + (5 - s) * 0.15f);
            }
        }
    }

    /** Fast path: just announce the winner(s) in chat. */
    void announceQuick(LotteryStore.DrawReport report, Map<UUID, String> names) {
        Runtime rt = runtime.get();
        Messages m = rt.messages();
        // With no payouts the message shows the pool carried into the next round rather than this
        // round's pool.
        if (report.payouts().isEmpty()) {
            Bukkit.getServer().sendMessage(m.chat("lottery.no-winner",
                    Messages.text("round", report.round().id()),
                    Messages.component("pool", service.money(report.next().pool()))));
            return;
        }
        for (LotteryStore.Payout p : report.payouts()) {
            Bukkit.getServer().sendMessage(winnerLine(m, p, names));
        }
    }

    /** Full show: staged chat and actionbar reveal, with a title for the top winner. */
    void reveal(LotteryStore.DrawReport report, Map<UUID, String> names, Runnable done) {
        Runtime rt = runtime.get();
        Messages m = rt.messages();
        // Tick gap for most steps; each gap counts from when the previous step ran, because run
        // schedules one step at a time.
        int delay = rt.settings().lottery().ceremony().revealDelayTicks();

        List<Step> steps = new ArrayList<>();
        steps.add(new Step(0, () -> {
            Bukkit.getServer().sendMessage(m.bare("lottery.reveal-header"));
            play("minecraft:block.note_block.basedrum", 1f, 0.7f);
        }));
        steps.add(new Step(delay, () -> {
            Bukkit.getServer().sendMessage(m.bare("lottery.reveal-stats",
                    Messages.text("round", report.round().id()),
                    Messages.component("pool", service.money(report.round().pool())),
                    Messages.text("tickets", report.round().ticketsSold()),
                    Messages.text("players", report.tickets().size())));
            play("minecraft:block.note_block.basedrum", 1f, 0.8f);
        }));
        for (int dots = 1; dots <= 3; dots++) {
            final int d = dots;
            // Dot steps wait half the reveal delay but at least 8 ticks: a delay of 40 gives 20
            // and a delay of 10 gives 8.
            steps.add(new Step(Math.max(8, delay / 2), () -> {
                Bukkit.getServer().sendActionBar(m.bare("lottery.reveal-dots",
                        Messages.text("dots", ".".repeat(d))));
                play("minecraft:block.note_block.snare", 0.9f, 0.6f + d * 0.2f);
            }));
        }
        if (report.payouts().isEmpty()) {
            steps.add(new Step(delay, () -> {
                Bukkit.getServer().sendMessage(m.chat("lottery.no-winner",
                        Messages.text("round", report.round().id()),
                        Messages.component("pool", service.money(report.next().pool()))));
                play("minecraft:entity.villager.no", 1f, 0.8f);
            }));
        } else {
            List<LotteryStore.Payout> reversed = new ArrayList<>(report.payouts());
            Collections.reverse(reversed); // the first payout is revealed last
            for (int i = 0; i < reversed.size(); i++) {
                final LotteryStore.Payout p = reversed.get(i);
                // After reversal the first payout sits at the last index, so only it gets the
                // title, the fanfare and the firework.
                boolean top = i == reversed.size() - 1;
                steps.add(new Step(delay, () -> {
                    Bukkit.getServer().sendMessage(winnerLine(m, p, names));
                    if (top) {
                        Bukkit.getServer().showTitle(Title.title(
                                Messages.parse("<#f5c04a><bold>" + names.getOrDefault(p.player(), "?") + "</bold>"),
                                Component.empty().append(m.bare("lottery.reveal-won",
                                        Messages.component("amount", service.money(p.amount())))),
                                Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(4), Duration.ofSeconds(1))));
                        play("minecraft:ui.toast.challenge_complete", 1f, 1f);
                        // Bukkit.getPlayer is null for an offline winner, so no firework is
                        // spawned for them; otherwise spawning runs on the winner's entity
                        // scheduler.
                        Player winner = Bukkit.getPlayer(p.player());
                        if (winner != null) {
                            sched.entity(winner, () -> firework(winner));
                        }
                    } else {
                        play("minecraft:entity.experience_orb.pickup", 1f, 1.2f);
                    }
                }));
            }
        }
        steps.add(new Step(delay, () -> {
            Bukkit.getServer().sendMessage(m.chat("lottery.next-draw",
                    Messages.text("time", TimeFormat.compact(service.untilDraw())),
                    Messages.component("pool", service.money(report.next().pool()))));
            // Flags are cleared before done runs, so the next round's countdown starts fresh.
            reset();
            done.run();
        }));
        // Starts the chain at the header step, whose zero delay sends it straight to sched.global.
        run(steps, 0);
    }

    private record Step(int delayTicks, Runnable action) {
    }

    /**
     * Runs step i, then schedules step i+1 from inside it, so gaps add up: with a delay of 40 the
     * header runs at 0, stats at 40, dots at 60, 80 and 100, and each winner step 40 ticks after
     * the one before it.
     */
    private void run(List<Step> steps, int i) {
        if (i >= steps.size()) {
            return;
        }
        Step s = steps.get(i);
        Runnable go = () -> {
            try {
                s.action().run();
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Lottery ceremony step failed: " + e);
            }
            run(steps, i + 1);
        };
        // A gap of zero or less is queued with sched.global, not as a delayed task.
        if (s.delayTicks() <= 0) {
            sched.global(go);
        } else {
            sched.globalLater(s.delayTicks(), go);
        }
    }

    /**
     * Players missing from names are shown as "?".
     */
    private Component winnerLine(Messages m, LotteryStore.Payout p, Map<UUID, String> names) {
        return m.chat("lottery.winner",
                Messages.text("player", names.getOrDefault(p.player(), "?")),
                Messages.component("amount", service.money(p.amount())),
                Messages.text("tier", p.tierName()),
                Messages.text("round", p.roundId()));
    }

    private static void play(String key, float volume, float pitch) {
        Bukkit.getServer().playSound(Sound.sound(Key.key(key), Sound.Source.MASTER, volume, pitch));
    }

    private static void firework(Player winner) {
        // Safe: invoked on the winner's entity thread by the caller.
        Firework fw = winner.getWorld().spawn(winner.getLocation(), Firework.class);
        FireworkMeta meta = fw.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder()
                .with(FireworkEffect.Type.BALL_LARGE)
                .withColor(org.bukkit.Color.fromRGB(0xf5c04a), org.bukkit.Color.fromRGB(0xe8845a))
                .withFade(org.bukkit.Color.WHITE)
                .withTrail().withFlicker()
                .build());
        meta.setPower(1);
        fw.setFireworkMeta(meta);
    }
}
