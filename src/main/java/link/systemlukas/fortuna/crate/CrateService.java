package link.systemlukas.fortuna.crate;

import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.api.CrateOpenEvent;
import link.systemlukas.fortuna.api.CrateRewardEvent;
import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.config.Rarity;
import link.systemlukas.fortuna.config.Reward;
import link.systemlukas.fortuna.crate.animation.Animation;
import link.systemlukas.fortuna.crate.animation.AnimationContext;
import link.systemlukas.fortuna.crate.animation.Effects;
import link.systemlukas.fortuna.crate.animation.InstantAnimation;
import link.systemlukas.fortuna.crate.animation.OpeningSession;
import link.systemlukas.fortuna.crate.animation.RouletteAnimation;
import link.systemlukas.fortuna.crate.animation.WheelAnimation;
import link.systemlukas.fortuna.logic.RollEngine;
import link.systemlukas.fortuna.storage.AuditStore;
import link.systemlukas.fortuna.storage.OpenStore;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sched;
import link.systemlukas.fortuna.util.Sounds;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The full opening flow: permission and cooldown checks, the key (physical key
 * item or virtual key), write-ahead with a pre-drawn roll, the animation, the
 * delivery and the announcements. Delivery runs on the player's owner thread.
 */
public final class CrateService {

    private final JavaPlugin plugin;
    private final Logger log;
    private final Sched sched;
    private final Supplier<Runtime> runtime;
    private final CrateRegistry registry;
    private final OpenStore opens;
    private final AuditStore audit;
    private final PlayerCache cache;
    private final KeyItems keyItems;
    private final RewardGranter granter;
    private final SecureRandom rng = new SecureRandom();

    /** Live openings by player. */
    private final Map<UUID, OpeningSession> sessions = new ConcurrentHashMap<>();
    /** Players with an opening in flight, from tryOpen until delivery or give-up. */
    private final Set<UUID> busy = ConcurrentHashMap.newKeySet();
    /** Last open attempt per player, for the open cooldown (RAM only). */
    private final Map<UUID, Long> lastAttempt = new ConcurrentHashMap<>();
    /** Open ids of rewards currently being delivered; recovery skips them. */
    private final Set<Long> inFlight = ConcurrentHashMap.newKeySet();
    private final Map<Crate.AnimationType, Animation> animations = new EnumMap<>(Crate.AnimationType.class);

    public CrateService(
            JavaPlugin plugin,
            Sched sched,
            Supplier<Runtime> runtime,
            CrateRegistry registry,
            OpenStore opens,
            AuditStore audit,
            PlayerCache cache,
            KeyItems keyItems,
            RewardGranter granter,
            CrateDisplays displays) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.sched = sched;
        this.runtime = runtime;
        this.registry = registry;
        this.opens = opens;
        this.audit = audit;
        this.cache = cache;
        this.keyItems = keyItems;
        this.granter = granter;
        AnimationContext ctx = new AnimationContext(plugin, sched, runtime, displays);
        animations.put(Crate.AnimationType.ROULETTE, new RouletteAnimation(ctx));
        animations.put(Crate.AnimationType.WHEEL, new WheelAnimation(ctx));
        animations.put(Crate.AnimationType.INSTANT, new InstantAnimation(ctx));
    }

    public boolean isOpening(UUID player) {
        return busy.contains(player);
    }

    /**
     * Starts an opening. Checks the permission, the cooldown and the key,
     * consumes the key, writes the roll down ahead of time, and runs the animation.
     */
    public void tryOpen(Player player, Crate crate, Location crateBlock) {
        Runtime rt = runtime.get();
        Messages m = rt.messages();
        if (!player.hasPermission("fortuna.open")) {
            player.sendMessage(m.chat("error.no-permission"));
            return;
        }
        // Every attempt overwrites the timestamp, rejected ones too, so steady clicking keeps the
        // cooldown running. With a 500 ms cooldown, clicks at 0, 300 and 600 ms open only at 0,
        // because each later click is measured against the one just before it.
        long now = System.currentTimeMillis();
        Long last = lastAttempt.put(player.getUniqueId(), now);
        if (last != null && now - last < rt.settings().keys().openCooldownMs()
                && !busy.contains(player.getUniqueId())) {
            return; // spam click on the crate block; no message
        }
        // The add is atomic, so at most one opening per player gets past this point even if clicks
        // arrive concurrently.
        if (!busy.add(player.getUniqueId())) {
            return; // an opening is already in flight
        }
        // Once submit is called, the async chain owns the busy entry. It removes it on error, on
        // refusal, when the player leaves, or on delivery.
        boolean release = true;
        try {
            // Key: physical item in hand, or virtual key in the PlayerCache.
            ItemStack hand = player.getInventory().getItemInMainHand();
            Optional<KeyItems.KeyRef> ref = keyItems.read(hand);
            UUID physical = null;
            // A key in hand for another crate does not block the open. The virtual balance is
            // tried next, and "wrong-key" is shown only when that balance is empty too.
            if (ref.isPresent() && ref.get().crate().equals(crate.id())) {
                physical = ref.get().id();
            } else {
                // A player missing from the cache counts as holding zero virtual keys.
                long virtual = cache.get(player.getUniqueId()).map(s -> s.keys(crate.id())).orElse(0L);
                if (virtual < 1) {
                    player.sendMessage(m.chat(ref.isPresent() ? "open.wrong-key" : "open.no-key",
                            Messages.component("crate", Messages.parse(crate.name()))));
                    Sounds.play(player, rt.settings().gui().soundDenied(), 0.8f, 1f);
                    return;
                }
            }

            CrateOpenEvent event = new CrateOpenEvent(player, crate.id(), physical != null);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return; // busy is released in finally
            release = false;
            submit(player, crate, physical, crateBlock);
        } finally {
            if (release) busy.remove(player.getUniqueId());
        }
    }

    /** Write-ahead, then the result handling on the player's owner thread. */
    private void submit(Player player, Crate crate, UUID physicalKey, Location crateBlock) {
        UUID id = player.getUniqueId();
        List<Reward> rewards = crate.rewards();
        // The roll runs inside the store's open call; every callback below
        // re-enters the player's owner thread.
        opens.open(id, crate.id(), physicalKey, misses -> {
                    // The roll draws on the misses count the store passes in, so pity and the
                    // written result come from the same record. newMisses goes back into that
                    // record.
                    RollEngine.Result<Reward> r = RollEngine.roll(rewards, crate.pity(), misses, rng);
                    return new OpenStore.Roll(
                            r.reward().id(), r.reward().rarity(), r.pityTriggered(), r.newMisses());
                })
                .whenComplete((result, error) -> {
                    if (error != null) {
                        // The open failed; the key was not spent.
                        log.severe("Opening " + crate.id() + " for " + player.getName()
                                + " failed, key not spent: " + error);
                        // The second runnable runs instead when the player has left, so busy is
                        // cleared either way.
                        sched.entity(player, () -> {
                            busy.remove(id);
                            player.sendMessage(runtime.get().messages().chat("open.error"));
                        }, () -> busy.remove(id));
                        return;
                    }
                    // afterOpen on the player's owner thread; retired means the
                    // player left while the roll ran, which recoverPending repairs
                    // on the next join (the roll is already written).
                    sched.entity(
                            player,
                            () -> afterOpen(player, crate, physicalKey, crateBlock, result),
                            () -> {
                                busy.remove(id);
                                if (result.status() == OpenStore.Status.OK) {
                                    log.info("Player " + player.getName()
                                            + " left while opening " + crate.id()
                                            + "; the reward is delivered when they return");
                                }
                            });
                });
    }

    /**
     * After the write-ahead on the player's owner thread: consume the key,
     * update the cache, and hand off to the animation.
     */
    private void afterOpen(
            Player player, Crate crate, UUID physicalKey, Location crateBlock, OpenStore.Result result) {
        UUID id = player.getUniqueId();
        Runtime rt = runtime.get();
        Messages m = rt.messages();
        // The store's refusal wins over the local state. A rejected physical key is taken out of
        // the inventory and audited. A rejected virtual key resets the cached balance to 0.
        if (result.status() != OpenStore.Status.OK) {
            // The store refused the key.
            busy.remove(id);
            if (physicalKey != null) {
                removeKeyItem(player, physicalKey);
                audit.log(player.getName(), "KEY_REJECTED", crate.id(), physicalKey.toString());
                player.sendMessage(m.chat("open.key-used"));
            } else {
                cache.get(id).ifPresent(s -> s.keys.put(crate.id(), 0L));
                player.sendMessage(m.chat("open.no-key", Messages.component("crate", Messages.parse(crate.name()))));
            }
            Sounds.play(player, rt.settings().gui().soundDenied(), 0.8f, 1f);
            return;
        }
        OpenStore.Roll roll = result.roll();

        // Consume key only now, when the write-ahead was definitely accepted.
        if (physicalKey != null) {
            removeKeyItem(player, physicalKey);
        }
        // The cache mirrors what the store wrote. Only virtual keys are counted down here, because
        // a physical key is the item removed above.
        cache.get(id).ifPresent(s -> {
            if (physicalKey == null) {
                s.keys.merge(crate.id(), -1L, Long::sum);
            }
            s.misses.put(crate.id(), roll.newMisses());
            s.opens.merge(crate.id(), 1, Integer::sum);
            s.rarityOpens.merge(roll.rarity(), 1, Integer::sum);
        });

        Reward reward = crate.reward(roll.rewardId());
        Rarity rarity = rt.settings().rarities().get(roll.rarity());
        OpeningSession session = new OpeningSession(
                player, crate, reward, rarity, result.openId(),
                roll.pityTriggered(), crateBlock, this::deliver);
        sessions.put(id, session);
        // Registered before the animation starts, so a recoverPending run during the animation
        // skips this open instead of granting it a second time.
        inFlight.add(result.openId());

        Crate.AnimationType type = crate.animation();
        Animation animation = animations.get(type);
        try {
            Effects.opening(session);
            animation.play(session);
        } catch (RuntimeException e) {
            // Presentation must not eat the reward: without an animation the
            // reward is handed out directly.
            log.severe("Animation " + type + " failed (" + e + "), delivering the reward directly");
            session.finish();
        }
    }

    /**
     * The animation's last frame on the player's owner thread: delivery, celebration
     * and announcements.
     */
    private void deliver(OpeningSession s) {
        Player player = s.player();
        UUID id = player.getUniqueId();
        // Both entries are cleared before granting, so a failing grant still leaves the player
        // free to open again.
        sessions.remove(id);
        busy.remove(id);
        if (!player.isOnline()) {
            // Retired between animation and delivery; the roll is written and
            // recovery on the next join repairs it.
            inFlight.remove(s.openId());
            return;
        }
        Runtime rt = runtime.get();
        try {
            granter.grant(player, s.crate().id(), s.reward());
        } catch (RuntimeException e) {
            // The open stays undelivered and recovery retries it on a later join.
            log.severe("Granting " + s.crate().id() + "/" + s.reward().id() + " to "
                    + player.getName() + " failed: " + e);
            inFlight.remove(s.openId());
            return;
        }
        // inFlight is cleared only after the store call succeeds. Until then recovery skips this open.
        opens.markDelivered(s.openId()).whenComplete((v, e) -> delivered(s.openId(), e));
        Effects.reveal(rt, s);
        Effects.broadcast(rt, s);
        player.sendMessage(rt.messages().chat(
                s.pityTriggered() ? "reward.received-pity" : "reward.received",
                Messages.component("reward", rt.text().name(s.reward())),
                Messages.component("rarity", RewardText.rarityLabel(s.rarity())),
                Messages.component("crate", Messages.parse(s.crate().name()))));
        Bukkit.getPluginManager().callEvent(new CrateRewardEvent(
                player, s.crate().id(), s.reward().id(), s.rarity().id(), s.pityTriggered()));
        s.cleanup();
    }

    /**
     * Ends the delivery's claim once the store marked the open delivered. A failed mark keeps the
     * claim while the server runs, so no recovery grants the reward a second time.
     */
    private void delivered(long openId, Throwable failure) {
        if (failure == null) inFlight.remove(openId);
        else log.severe("Could not mark open " + openId + " as delivered: " + failure.getMessage());
    }

    /** Finishes a running opening when the player quits. */
    public void onQuit(Player player) {
        OpeningSession s = sessions.get(player.getUniqueId());
        // finish ends the session early and passes it on to the delivery callback set when the
        // session was created.
        if (s != null) s.finish();
        // Cooldown timestamps are per session, so a rejoin starts without one.
        lastAttempt.remove(player.getUniqueId());
    }

    /** On shutdown, finishes every running opening. */
    public void finishAll() {
        // Iterates over a copy because each finished session removes itself from the map during
        // delivery.
        for (OpeningSession s : List.copyOf(sessions.values())) {
            try {
                s.finish();
            } catch (RuntimeException e) {
                log.warning("Could not finish an opening on shutdown: " + e.getMessage());
            }
        }
    }

    /**
     * Delivers rewards from the write-ahead log that were drawn but never reached
     * the player.
     */
    public void recoverPending(Player player) {
        opens.undelivered(player.getUniqueId())
                .thenAccept(pending -> {
                    for (OpenStore.OpenRecord rec : pending) {
                        if (inFlight.contains(rec.id())) continue; // live opening
                        // Each record is handled on the player's owner thread. inFlight is checked
                        // again there, since the state may change before the task runs.
                        sched.entity(player, () -> recover(player, rec));
                    }
                })
                .exceptionally(e -> {
                    log.warning("Could not check pending rewards of " + player.getName()
                            + ": " + e.getMessage());
                    return null;
                });
    }

    private void recover(Player player, OpenStore.OpenRecord rec) {
        // Claims the open id; a second recovery of the same record, for example from a quick
        // rejoin, stops here.
        if (!inFlight.add(rec.id())) return;
        Runtime rt = runtime.get();
        Crate crate = registry.get(rec.crate());
        Reward reward = crate == null ? null : crate.reward(rec.rewardId());
        if (reward == null) {
            // Crate or reward removed from the config in the meantime: the open
            // stays undelivered until it is restored.
            inFlight.remove(rec.id());
            log.warning("Pending reward " + rec.crate() + "/" + rec.rewardId()
                    + " of " + player.getName() + " no longer exists in crates.yml; "
                    + "restore it and the player gets it on the next join");
            return;
        }
        try {
            granter.grant(player, crate.id(), reward);
        } catch (RuntimeException e) {
            // Released, so the open stays undelivered and a later recovery retries it.
            inFlight.remove(rec.id());
            throw e;
        }
        opens.markDelivered(rec.id()).whenComplete((v, e) -> delivered(rec.id(), e));
        audit.log("fortuna", "RECOVER", player.getName(),
                crate.id() + "/" + reward.id() + " open " + rec.id());
        player.sendMessage(rt.messages().chat("reward.recovered",
                Messages.component("reward", rt.text().name(reward)),
                Messages.component("crate", Messages.parse(crate.name()))));
        Bukkit.getPluginManager().callEvent(new CrateRewardEvent(
                player, crate.id(), reward.id(), rec.rarity(), rec.pity()));
    }

    /** Removes one unit of the key from the first matching storage slot, otherwise from the offhand. */
    private void removeKeyItem(Player player, UUID keyId) {
        PlayerInventory inv = player.getInventory();
        ItemStack[] contents = inv.getStorageContents();
        // The storage contents include the hotbar, so a key in the main hand is found here.
        for (int i = 0; i < contents.length; i++) {
            Optional<KeyItems.KeyRef> ref = keyItems.read(contents[i]);
            if (ref.isPresent() && ref.get().id().equals(keyId)) {
                ItemStack item = contents[i];
                // Keys sharing one id can stack, so only one unit is taken. The change is written
                // back through setItem.
                if (item.getAmount() > 1) {
                    item.setAmount(item.getAmount() - 1);
                    inv.setItem(i, item);
                } else {
                    inv.setItem(i, null);
                }
                return;
            }
        }
        ItemStack offhand = inv.getItemInOffHand();
        Optional<KeyItems.KeyRef> off = keyItems.read(offhand);
        if (off.isPresent() && off.get().id().equals(keyId)) {
            // As in storage, only one unit of a stack is taken.
            offhand.setAmount(offhand.getAmount() - 1);
            inv.setItemInOffHand(offhand.getAmount() > 0 ? offhand : null);
        }
    }
}
