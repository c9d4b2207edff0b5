/*
 * Runs a scheduled lottery. A once-per-second tick counts down to the current round's draw time
 * and starts a draw when it is due. The store settles the draw and returns the next round, and
 * afterDraw resets cached ticket counts and hands the result to a ceremony or a quick
 * announcement. Ticket purchases are checked locally, booked in the store, and only then charged
 * in money or items on the player's entity thread, with the booking undone if charging fails or
 * the player is gone. Winnings sit as unclaimed payouts that claimFor claims one at a time and
 * pays, unclaiming any that fail. The fields current, last, drawing and payoutsHeld are shared
 * between async store callbacks and scheduler tasks, and start must run before any of this works.
 */
package link.systemlukas.fortuna.lottery;

import static link.systemlukas.fortuna.util.Messages.component;
import static link.systemlukas.fortuna.util.Messages.text;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Logger;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.config.Settings;
import link.systemlukas.fortuna.crate.Economy;
import link.systemlukas.fortuna.crate.EconomyHook;
import link.systemlukas.fortuna.crate.PlayerCache;
import link.systemlukas.fortuna.logic.LotteryMath;
import link.systemlukas.fortuna.logic.LotterySchedule;
import link.systemlukas.fortuna.logic.TicketDraw;
import link.systemlukas.fortuna.storage.AuditStore;
import link.systemlukas.fortuna.storage.LotteryStore;
import link.systemlukas.fortuna.storage.LotteryStore.Round;
import link.systemlukas.fortuna.storage.PlayerStore;
import link.systemlukas.fortuna.util.Format;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sched;
import link.systemlukas.fortuna.util.Sounds;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class LotteryService {

    private final JavaPlugin plugin;
    private final Logger log;
    private final Sched sched;
    private final Supplier<Runtime> runtime;
    private final LotteryStore store;
    private final PlayerStore players;
    private final AuditStore audit;
    private final Economy economy;
    private final PlayerCache cache;
    /**
     * Source of randomness passed to TicketDraw.pick when winning tickets are chosen.
     */
    private final SecureRandom rng = new SecureRandom();

    /**
     * Set through compareAndSet in startDraw, so only one draw runs at a time. It is cleared on a
     * failed draw, on an empty report, or once afterDraw has stored the result.
     */
    private final AtomicBoolean drawing = new AtomicBoolean();
    /**
     * Holds the ids of players with a purchase in flight. Every exit path of the purchase callback
     * removes the id again.
     */
    private final Set<UUID> buying = ConcurrentHashMap.newKeySet();
    /**
     * Holds the ids of players with a payout check in flight. The id is removed at once when
     * nothing is found, otherwise 40 ticks after the claims were started.
     */
    private final Set<UUID> claiming = ConcurrentHashMap.newKeySet();

    /**
     * Replaced as a whole and never changed in place. Methods that read it more than once copy it
     * to a local first, so they work on one consistent round.
     */
    private volatile LotteryStore.Round current;
    private volatile Last last;

    /** While set, online winners are not paid yet: the ceremony pays them when it stops on the
     * result. */
    private volatile boolean payoutsHeld;
    /**
     * Stays null until start creates it, which is why tick and setNextDraw check for null.
     */
    private LotteryCeremony ceremony;
    private LotteryDisplay display;

    /** The result of the previous round. */
    public record Last(long roundId, List<String> winners, BigDecimal topPrize, boolean drawn) {}

    public LotteryService(JavaPlugin plugin, Sched sched, Supplier<Runtime> runtime,
                          LotteryStore store, PlayerStore players, AuditStore audit,
                          Economy economy, PlayerCache cache) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.sched = sched;
        this.runtime = runtime;
        this.store = store;
        this.players = players;
        this.audit = audit;
        this.economy = economy;
        this.cache = cache;
    }

    // --------------------------------------------------------------------- lifecycle

    public LotteryStore store() { return store; }

    /**
     * Loads or creates the current round and the previous result using blocking joins, so this
     * call waits on the store. When the lottery is disabled it returns early and leaves current
     * null, which keeps enabled() false.
     */
    public void start() {
        Settings.Lottery cfg = runtime.get().settings().lottery();
        if (!cfg.enabled()) {
            log.info("Lottery is disabled in config.yml");
            return;
        }
        // Creates the first round with the starting pool if there is none yet.
        current = store.currentOrCreate(cfg.schedule().next(Instant.now()), cfg.startingPool()).join();
        // The first history entry, if there is one, is turned into last. With no history, last
        // stays null.
        store.history(1, 0).thenCompose(h -> h.isEmpty()
                ? CompletableFuture.completedFuture(null)
                : rememberLast(h.get(0))).join();

        this.ceremony = new LotteryCeremony(plugin, sched, runtime, this);
        this.display = new LotteryDisplay(sched, runtime, this, cache);

        // One global task ticks the schedule once per second.
        sched.globalRepeat(20L, t -> tick());
        log.info("Lottery ready: round #" + current.id() + ", next draw " + current.drawAt()
                + ", pool " + current.pool().toPlainString());
    }

    /**
     * Both checks are needed: a disabled start never sets current, and the config can be switched
     * to disabled after start.
     */
    public boolean enabled() {
        return current != null && runtime.get().settings().lottery().enabled();
    }

    public Round round() { return current; }

    public Last last() { return last; }

    public Duration untilDraw() {
        Round r = current;
        // Goes negative once the draw time has passed; tick treats that as due and buy treats it
        // as closed.
        return r == null ? Duration.ZERO : Duration.between(Instant.now(), r.drawAt());
    }

    /**
     * For a Daily schedule with three times this gives 8 hours. An empty list counts as one time,
     * giving 24 hours. Any schedule that is not an Interval is cast to Daily.
     */
    public Duration cycle() {
        LotterySchedule s = runtime.get().settings().lottery().schedule();
        if (s instanceof LotterySchedule.Interval i) return i.every();
        // Daily: the average gap between two draws
        return Duration.ofHours(24).dividedBy(Math.max(1, ((LotterySchedule.Daily) s).times().size()));
    }

    /** A draw or held payouts are in flight. */
    public boolean drawing() { return drawing.get() || payoutsHeld; }

    /**
     * Runs on the global scheduler once per second after start.
     */
    private void tick() {
        if (!enabled()) return;
        Duration left = untilDraw();
        // While a draw or its reveal is in flight, countdown and new draws are skipped, but the
        // display still updates; a draw due meanwhile starts once the reveal is over.
        if (!drawing()) {
            if (ceremony != null) ceremony.countdown(left);
            // Draw time reached
            if (left.isNegative() || left.isZero()) startDraw();
        }
        // The display receives only the raw draw flag, not payoutsHeld, so it can tell a running
        // draw from a reveal.
        if (display != null) display.update(left, drawing.get());
    }

    // --------------------------------------------------------------------- manual control

    /** Starts a draw right away, outside the schedule. */
    public boolean drawNow() {
        // Goes through the same guarded startDraw as the schedule, so a manual draw cannot overlap
        // one already running.
        if (!enabled() || drawing()) return false;
        startDraw();
        return true;
    }

    /** Moves the draw time of the current round; a time in the past draws on the next tick. */
    public void setNextDraw(Instant at) {
        Round r = current;
        if (r == null) return;
        store.setDrawAt(r.id(), at);
        // Builds a local copy with the new time, so the next tick's untilDraw uses it without
        // waiting for the store write to finish.
        current = new Round(r.id(), r.status(), at, r.pool(), r.ticketsSold(),
                r.participants(), null);
        if (ceremony != null) ceremony.reset();
    }

    public void addToPool(BigDecimal amount, String actor) {
        Round r = current;
        // The new pool is not added locally; current is reloaded from the store once the addition
        // completes.
        if (r != null) store.addToPool(r.id(), amount, actor).thenRun(this::refreshCurrent);
    }

    // --------------------------------------------------------------------- draw

    private void startDraw() {
        // A second caller loses the compareAndSet and returns, so ticks and drawNow racing each
        // other start one draw at most.
        if (!drawing.compareAndSet(false, true)) return;
        Runtime rt = runtime.get();
        Settings.Lottery cfg = rt.settings().lottery();
        Round round = this.current;
        // The following draw time is computed from now, so a late or manual draw schedules the
        // next round from the moment it ran.
        Instant next = cfg.schedule().next(Instant.now());
        int slots = LotteryMath.slots(cfg.tiers());

        // The store calls the settle function with the round's pool and tickets. Passing
        // minParticipants lets the store decline the draw, which comes back as an empty report.
        store.draw(round.id(), cfg.minParticipants(),
            (pool, tickets) -> LotteryMath.settle(pool, cfg.tiers(),
                TicketDraw.pick(tickets, slots, rng), cfg.scale()),
            next).whenComplete((report, ex) -> {
                // The flag is cleared so that the next tick, finding the draw time still passed,
                // calls startDraw again.
                if (ex != null) {
                    // A later tick tries the draw again.
                    log.severe("Lottery draw failed, will retry: " + ex);
                    drawing.set(false);
                    return;
                }
                // An empty report means no draw took place. The flag is cleared and current is
                // reloaded from the store, so ticks pick up whatever round the store now reports.
                if (report.isEmpty()) {
                    drawing.set(false);
                    refreshCurrent();
                    return;
                }
                afterDraw(report.get());
            });
    }

    /**
     * Winner names are looked up asynchronously. Whether that lookup succeeds or fails, the rest
     * runs on the global scheduler, where current and the cache are updated.
     */
    private void afterDraw(LotteryStore.DrawReport report) {
        Set<UUID> ids = new HashSet<>();
        report.payouts().forEach(p -> ids.add(p.player()));
        players.names(ids).whenComplete((names, ex) -> sched.global(() -> {
            current = report.next();
            // Tickets belong to the round: reset them everywhere for the next one
            cache.playerIds().forEach(id -> cache.get(id).ifPresent(state -> {
                state.lotteryTickets = 0;
                state.lotteryRound = report.next().id();
            }));

            List<String> winnerNames = report.payouts().stream()
                .map(p -> names == null ? p.player().toString().substring(0, 8)
                    : names.getOrDefault(p.player(), "?"))
                .toList();
            // topPrize is the largest single payout, or zero when there are none. drawn is true
            // only when at least one payout exists.
            last = new Last(report.round().id(), winnerNames,
                report.payouts().stream().map(LotteryStore.Payout::amount)
                    .max(BigDecimal::compareTo).orElse(BigDecimal.ZERO),
                !report.payouts().isEmpty());

            // Hold payouts until the result has been shown.
            payoutsHeld = true;
            drawing.set(false);

            // payoutsHeld must be cleared first, because claimFor refuses to run while it is set.
            // Winners who are offline are paid later, whenever claimFor runs for them.
            Runnable whenStopped = () -> {
                payoutsHeld = false;
                // Pay the winners who are online
                for (UUID id : ids) {
                    Player p = Bukkit.getPlayer(id);
                    if (p != null) sched.entity(p, () -> claimFor(p));
                }
            };
            if (ceremony != null && runtime.get().settings().lottery().ceremony().enabled()) {
                ceremony.reveal(report, names == null ? Map.of() : names, whenStopped);
            } else {
                ceremony.announceQuick(report, names == null ? Map.of() : names);
                whenStopped.run();
            }
        }));
    }

    /**
     * Rebuilds Last from the stored payouts of a past round, the same way afterDraw builds it.
     * Unknown names show as "?".
     */
    private CompletableFuture<Void> rememberLast(Round round) {
        return store.payoutsOfRound(round.id()).thenCompose(payouts -> {
            Set<UUID> ids = new HashSet<>();
            payouts.forEach(p -> ids.add(p.player()));
            return players.names(ids).thenApply(names -> new Last(round.id(),
                payouts.stream().map(p -> names.getOrDefault(p.player(), "?")).toList(),
                payouts.stream().map(LotteryStore.Payout::amount).max(BigDecimal::compareTo)
                    .orElse(BigDecimal.ZERO),
                !payouts.isEmpty()));
        }).thenAccept(l -> last = l);
    }

    /**
     * Asynchronous. If the store has no current round, current is left unchanged.
     */
    public void refreshCurrent() {
        store.current().thenAccept(o -> o.ifPresent(r -> this.current = r));
    }

    // --------------------------------------------------------------------- tickets

    public int ticketsOf(UUID player) {
        Round r = current;
        return cache.get(player)
            .filter(s -> r != null && s.lotteryRound == r.id())
            .map(s -> s.lotteryTickets).orElse(0);
    }

    /** Loads the player's ticket count for the current round into the cache. */
    public void loadTickets(Player player) {
        Round r = current;
        if (r == null) return;
        store.tickets(r.id(), player.getUniqueId()).thenAccept(n ->
            cache.get(player.getUniqueId()).ifPresent(s -> {
                s.lotteryTickets = n;
                s.lotteryRound = r.id();
            }));
    }

    /**
     * Checks run in order: enabled, permission, draw window, count, per-player limit, funds,
     * purchase in flight. Only then is anything booked. Example: with a maximum of 10 and 7 held,
     * buying 5 gives 12, so the limit message reports 3 left.
     */
    public void buy(Player player, int count) {
        Runtime rt = runtime.get();
        Messages m = rt.messages();
        Settings.Lottery cfg = rt.settings().lottery();
        if (!enabled()) { player.sendMessage(m.chat("lottery.disabled")); return; }
        if (!player.hasPermission("fortuna.lottery.play")) {
            player.sendMessage(m.chat("error.no-permission")); return;
        }
        Round round = current;
        // Only the draw flag is checked, not payoutsHeld. During a reveal current already points
        // at the next round, so purchases go into that round.
        if (drawing.get() || untilDraw().isNegative() || untilDraw().isZero()) {
            player.sendMessage(m.chat("lottery.closed")); return;
        }

        int have = ticketsOf(player.getUniqueId());
        // A count below one returns without any message.
        if (count < 1) return;
        if (have + count > cfg.maxTicketsPerPlayer()) {
            player.sendMessage(m.chat("lottery.limit",
                text("max", cfg.maxTicketsPerPlayer()),
                text("have", have),
                text("left", Math.max(0, cfg.maxTicketsPerPlayer() - have))));
            return;
        }
        // For example, a price of 2.5 times 4 tickets gives a cost of 10.
        BigDecimal cost = cfg.ticketPrice().multiply(BigDecimal.valueOf(count));
        // This is only a pre-check; the actual charge happens in afterBuy once the store has
        // booked the tickets.
        if (!canAfford(player, cfg, cost)) {
            boolean noEconomy = cfg.payment() == Settings.Payment.MONEY && !economy.available();
            player.sendMessage(m.chat(noEconomy ? "lottery.no-economy" : "lottery.cannot-afford",
                component("cost", money(cost))));
            return;
        }
        // One purchase per player at a time.
        if (!buying.add(player.getUniqueId())) return;

        // share is computed once and used both for the booking and for any later refund, so both
        // sides move the same amount.
        BigDecimal share = LotteryMath.netOfHouseCut(cfg.ticketPrice(), count, cfg.housePercent(), cfg.scale());
        // The store also receives the limit and reports LIMIT or CLOSED itself, since the local
        // checks may be stale by now.
        store.buy(round.id(), player.getUniqueId(), count, cfg.maxTicketsPerPlayer(), share)
            .whenComplete((buy, ex) -> {
                if (ex != null) {
                    log.severe("Ticket purchase failed for " + player.getName() + ": " + ex);
                    buying.remove(player.getUniqueId());
                    sched.entity(player, () -> player.sendMessage(runtime.get().messages().chat("error.generic")));
                    return;
                }
                // The second task is the fallback used when the player is gone. It releases the
                // purchase lock and undoes a successful booking.
                sched.entity(player, () -> afterBuy(player, round, count, cost, share, buy), () -> {
                    buying.remove(player.getUniqueId());
                    // The player is gone: give back what the store booked
                    if (buy.status() == LotteryStore.BuyStatus.OK) {
                        store.refund(round.id(), player.getUniqueId(), count, share);
                    }
                });
            });
    }

    /**
     * Runs on the player's entity thread. The purchase lock is released first so that every status
     * below ends with the player free to buy again.
     */
    private void afterBuy(Player player, Round round, int count, BigDecimal cost,
                          BigDecimal share, LotteryStore.Buy buy) {
        Runtime rt = runtime.get();
        Messages m = rt.messages();
        Settings.Lottery cfg = rt.settings().lottery();
        buying.remove(player.getUniqueId());

        switch (buy.status()) {
            case CLOSED -> player.sendMessage(m.chat("lottery.closed"));
            case LIMIT -> {
                // The cache takes the store's count, so the next local limit check works from the
                // real number.
                cache.get(player.getUniqueId()).ifPresent(s -> s.lotteryTickets = buy.ticketsNow());
                player.sendMessage(m.chat("lottery.limit",
                    text("max", cfg.maxTicketsPerPlayer()),
                    text("have", buy.ticketsNow()),
                    text("left", Math.max(0, cfg.maxTicketsPerPlayer() - buy.ticketsNow()))));
            }
            case OK -> {
                // Charging happens after booking. If it fails, the same count and share are
                // refunded, so the pool is not left with unpaid tickets.
                if (!charge(player, cfg, cost)) {
                    // Booked but not paid: undo the booking
                    store.refund(round.id(), player.getUniqueId(), count, share);
                    player.sendMessage(m.chat("lottery.cannot-afford", component("cost", money(cost))));
                    return;
                }
                cache.get(player.getUniqueId()).ifPresent(s -> {
                    s.lotteryTickets = buy.ticketsNow();
                    s.lotteryRound = round.id();
                });
                // Take the updated row only if it is still the current round
                if (buy.round() != null && buy.round().id() == current.id()) current = buy.round();

                audit.log(player.getName(), "TICKET_BUY", String.valueOf(round.id()),
                    "x" + count + " for " + cost.toPlainString());
                player.sendMessage(m.chat("lottery.bought",
                    text("count", count),
                    component("cost", money(cost)),
                    text("total", buy.ticketsNow()),
                    component("pool", money(current.pool())),
                    text("chance", Format.percent(100.0 * buy.ticketsNow() / Math.max(1, current.ticketsSold())))));
                Sounds.play(player, "minecraft:entity.experience_orb.pickup", 0.8f, 1.4f);
            }
        }
    }

    /**
     * For money payment the economy hook must be present. For item payment only plain items count,
     * and intValueExact throws if the cost is fractional or does not fit in an int.
     */
    private boolean canAfford(Player player, Settings.Lottery cfg, BigDecimal cost) {
        if (cfg.payment() == Settings.Payment.MONEY) {
            EconomyHook economy = this.economy.economy();
            return economy != null && economy.has(player, cost);
        }
        return countItems(player, ticketMaterial(cfg)) >= cost.intValueExact();
    }

    private boolean charge(Player player, Settings.Lottery cfg, BigDecimal cost) {
        if (cfg.payment() == Settings.Payment.MONEY) {
            EconomyHook economy = this.economy.economy();
            return economy != null && economy.withdraw(player, cost);
        }
        return removeItems(player, ticketMaterial(cfg), cost.intValueExact());
    }

    /**
     * A configured item name that does not match any material falls back to diamond.
     */
    private static Material ticketMaterial(Settings.Lottery cfg) {
        Material m = Material.matchMaterial(cfg.ticketItem());
        return m == null ? Material.DIAMOND : m;
    }

    /**
     * Stacks that carry item meta are left out, so only plain items pay for tickets.
     */
    private static int countItems(Player player, Material material) {
        int n = 0;
        for (ItemStack s : player.getInventory().getStorageContents()) {
            if (s != null && s.getType() == material && !s.hasItemMeta()) n += s.getAmount();
        }
        return n;
    }

    /**
     * Counts first, so it removes either the full amount or nothing. For example, taking 70 from
     * stacks of 64 and 10 empties the 64 and leaves 4 in the second stack.
     */
    private static boolean removeItems(Player player, Material material, int amount) {
        if (countItems(player, material) < amount) return false;
        int left = amount;
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int i = 0; i < contents.length && left > 0; i++) {
            ItemStack s = contents[i];
            if (s == null || s.getType() != material || s.hasItemMeta()) continue;
            int take = Math.min(left, s.getAmount());
            s.setAmount(s.getAmount() - take);
            // Changes are written back through setItem, and a stack emptied to zero is replaced by
            // null.
            player.getInventory().setItem(i, s.getAmount() <= 0 ? null : s);
            left -= take;
        }
        return true;
    }

    /**
     * For item payment the material name is lower-cased and underscores become spaces; otherwise
     * the economy formats the amount.
     */
    public String moneyPlain(BigDecimal amount) {
        Settings.Lottery cfg = runtime.get().settings().lottery();
        if (cfg.payment() == Settings.Payment.ITEM) {
            return Format.amount(amount) + "x " + ticketMaterial(cfg).name().toLowerCase().replace('_', ' ');
        }
        return economy.format(amount);
    }

    /** Formats an amount as money, or as the ticket item for an item lottery. */
    public Component money(BigDecimal amount) {
        Settings.Lottery cfg = runtime.get().settings().lottery();
        if (cfg.payment() == Settings.Payment.ITEM) {
            return Component.text(Format.amount(amount) + "x ")
                .append(Component.translatable(ticketMaterial(cfg).translationKey()));
        }
        return Component.text(economy.format(amount));
    }

    // --------------------------------------------------------------------- payout

    /** Pays out the player's unclaimed winnings. */
    public void claimFor(Player player) {
        // The claiming set is checked last, so a call turned away because the lottery is disabled
        // or payouts are held does not leave the id behind.
        if (!enabled() || payoutsHeld || !claiming.add(player.getUniqueId())) return;
        store.unclaimed(player.getUniqueId()).whenComplete((list, ex) -> {
            // When ex is set, the isEmpty check is never reached, so a null list is not touched.
            if (ex != null || list.isEmpty()) {
                claiming.remove(player.getUniqueId());
                if (ex != null) log.warning("Could not check payouts of " + player.getName() + ": " + ex.getMessage());
                return;
            }
            for (LotteryStore.Payout payout : list) {
                // claim reports true only to the caller that actually marked the payout, so
                // concurrent claims never pay the same payout twice.
                store.claim(payout.id()).thenAccept(won -> {
                    if (!won) return; // already claimed elsewhere
                    sched.entity(player, () -> pay(player, payout),
                        // The player left in the meantime: keep the payout claimable.
                        () -> store.unclaim(payout.id()));
                });
            }
            // Further checks for this player are blocked for 40 ticks (two seconds), while the
            // individual claims finish on their own.
            sched.globalLater(40L, () -> claiming.remove(player.getUniqueId()));
        });
    }

    /**
     * Runs on the player's entity thread. For item payment intValue drops any fractional part of
     * the amount.
     */
    private void pay(Player player, LotteryStore.Payout payout) {
        Runtime rt = runtime.get();
        Settings.Lottery cfg = rt.settings().lottery();
        boolean ok;
        if (cfg.payment() == Settings.Payment.MONEY) {
            EconomyHook economy = this.economy.economy();
            ok = economy != null && economy.deposit(player, payout.amount());
        } else {
            // Hand out in stacks; what does not fit drops at the player's feet.
            int amount = payout.amount().intValue();
            var mat = ticketMaterial(cfg);
            while (amount > 0) {
                // For example, 150 items with a stack size of 64 are handed out as 64, 64 and 22.
                int stack = Math.min(amount, mat.getMaxStackSize());
                // addItem returns the stacks that did not fit, and those are dropped at the
                // player's location.
                player.getInventory().addItem(new ItemStack(mat, stack)).values()
                    .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
                amount -= stack;
            }
            ok = true;
        }
        // A failed deposit resets the payout to unclaimed, so a later claimFor tries again.
        if (!ok) {
            // Keep it claimable for a later try.
            log.warning("Could not pay lottery winnings " + payout.amount() + " to " + player.getName()
                + " (no economy?), keeping them claimable");
            store.unclaim(payout.id());
            return;
        }
        player.sendMessage(rt.messages().chat("lottery.paid",
            component("amount", money(payout.amount())),
            text("round", payout.roundId()),
            text("tier", payout.tierName())));
        Sounds.play(player, "minecraft:entity.player.levelup", 1f, 1f);
    }

    /**
     * Always holds a value: it wraps whatever lottery settings the runtime currently provides.
     */
    public Optional<Settings.Lottery> config() {
        return Optional.of(runtime.get().settings().lottery());
    }
}
