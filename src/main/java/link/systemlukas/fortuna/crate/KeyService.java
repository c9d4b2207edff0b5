package link.systemlukas.fortuna.crate;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.storage.KeyStore;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sched;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Issues and removes keys, both virtual balances and physical key items.
 */
public final class KeyService {
    private final Sched sched;
    private final Supplier<link.systemlukas.fortuna.Runtime> runtime;
    private final KeyStore store;
    private final KeyItems items;
    private final PlayerCache cache;

    public KeyService(Sched sched, Supplier<link.systemlukas.fortuna.Runtime> runtime, KeyStore store, KeyItems items,
            PlayerCache cache) {
        this.sched = sched;
        this.runtime = runtime;
        this.store = store;
        this.items = items;
        this.cache = cache;
    }

    public KeyItems items() {
        return items;
    }

    /**
     * Gives {@code amount} virtual keys and returns the player's new balance.
     */
    public CompletableFuture<Long> giveVirtual(UUID player, Crate crate, int amount, String actor) {
        return store.addVirtual(player, crate.id(), amount, actor).thenApply(balance -> {
            cache.get(player).ifPresent(s -> s.keys.put(crate.id(), balance));
            return balance;
        });
    }

    /**
     * Issues {@code amount} physical keys and delivers them to {@code player}'s inventory.
     */
    public CompletableFuture<Integer> givePhysical(Player player, Crate crate, int amount, String actor) {
        // Each key gets a fresh random id and its own store write, so N keys means N independent
        // issue calls. Every write must finish before any item is handed out.
        List<CompletableFuture<UUID>> issued = new ArrayList<>();
        for (int i = 0; i < amount; i++) {
            UUID keyId = UUID.randomUUID();
            issued.add(store.issuePhysical(keyId, crate.id(), player.getUniqueId(), actor).thenApply(v -> keyId));
        }
        // If any issue call fails, allOf fails and the delivery step never runs, so no items are
        // given. Keys that were already issued stay in the store.
        return CompletableFuture.allOf(issued.toArray(CompletableFuture[]::new)).thenCompose(v -> {
            CompletableFuture<Integer> done = new CompletableFuture<>();
            // If the player's scheduler rejects the task, fail the future instead of leaving it pending.
            sched.entity(player, () -> {
                Messages messages = runtime.get().messages();
                for (CompletableFuture<UUID> f : issued) {
                    // join does not block here, because allOf has already completed every future
                    // in the list.
                    ItemStack key = items.create(crate, f.join(), messages);
                    // Items that do not fit are dropped at the player's feet, so the whole amount
                    // leaves the method even with a full inventory.
                    player.getInventory().addItem(key).values()
                            .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
                }
                // Reports the requested amount, not how many items landed in the inventory.
                done.complete(amount);
            }, () -> done.completeExceptionally(new IllegalStateException("player left")));
            return done;
        });
    }

    /**
     * Removes up to {@code amount} keys worth of the crate, virtual balance first then physical keys. Returns how many were
     * removed.
     */
    public CompletableFuture<Integer> take(UUID target, Crate crate, int amount, String actor) {
        return store.balances(target).thenCompose(balances -> {
            long have = balances.getOrDefault(crate.id(), 0L);
            // The cast cannot overflow because the result is at most amount. For example, with a
            // balance of 3 and an amount of 5, 3 come from the balance and 2 are left for physical
            // keys.
            int fromVirtual = (int) Math.min(have, amount);
            // Skip the balance write when there is nothing to take from the virtual balance.
            CompletableFuture<Integer> virtual = fromVirtual == 0
                    ? CompletableFuture.completedFuture(0)
                    : store.takeVirtual(target, crate.id(), fromVirtual, actor).thenApply(b -> {
                // A negative result means the take was refused: credit nothing and leave the cache alone.
                if (b < 0) return 0;
                cache.get(target).ifPresent(s -> s.keys.put(crate.id(), b));
                return fromVirtual; // cache now reports the updated balance
            });
            return virtual.thenCompose(taken -> {
                int remaining = amount - taken;
                // Physical keys are only taken from an online player. For an offline target, only
                // the virtual part is removed.
                Player online = Bukkit.getPlayer(target);
                if (remaining > 0 && online != null) {
                    CompletableFuture<Integer> physical = new CompletableFuture<>();
                    // The fallback, and a failed void, must complete the future so the caller never
                    // waits forever.
                    sched.entity(online, () -> voidPhysical(online, crate, remaining, actor).whenComplete((n, e) -> {
                        if (e == null) physical.complete(n); else physical.completeExceptionally(e);
                    }), () -> physical.complete(0));
                    return physical.thenApply(n -> taken + n);
                }
                return CompletableFuture.completedFuture(taken);
            });
        });
    }

    /**
     * Voids up to {@code max} physical keys of this crate the player is carrying: each key is voided in the store first,
     * then its slot is cleared only if it still holds that same key.
     */
    private CompletableFuture<Integer> voidPhysical(Player player, Crate crate, int max, String actor) {
        List<CompletableFuture<Boolean>> voids = new ArrayList<>();
        ItemStack[] contents = player.getInventory().getStorageContents();
        // Only main storage slots are scanned, so armour and offhand are skipped. Scanning stops
        // once max voids have been requested.
        for (int i = 0; i < contents.length && voids.size() < max; i++) {
            Optional<KeyItems.KeyRef> ref = items.read(contents[i]);
            if (ref.isPresent() && ref.get().crate().equals(crate.id())) {
                int slot = i;
                UUID id = ref.get().id();
                // The store is voided first, and the slot is touched only if the store accepted
                // the void.
                voids.add(store.voidPhysical(id, actor).thenApply(ok -> {
                    if (ok) {
                        sched.entity(player, () -> {
                            // The inventory may have changed while the store call ran. The slot is
                            // re-read on the player's scheduler and cleared only if it still holds
                            // this key id, so a different item moved there survives.
                            ItemStack now = player.getInventory().getItem(slot);
                            if (items.read(now).map(r -> r.id().equals(id)).orElse(false)) {
                                player.getInventory().setItem(slot, null);
                            }
                        });
                    }
                    return ok;
                }));
            }
        }
        // Counts only voids the store accepted. Refused keys do not count towards the removed
        // total.
        return CompletableFuture.allOf(voids.toArray(CompletableFuture[]::new))
                .thenApply(v -> (int) voids.stream().filter(CompletableFuture::join).count());
    }

}
