/*
 * Shows past lottery rounds, fourteen per page, loading them asynchronously. load draws the frame
 * and buttons at once, then queries the rounds, each round's payouts and the winners' names. The
 * results go to fill on the player's scheduler. The page field is shared between click and these
 * callbacks, and a result is applied only while its page is still the one shown.
 */
package link.systemlukas.fortuna.gui;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.storage.LotteryStore;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sounds;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/** Paginated lottery history, one entry per past round. */
public final class HistoryMenu extends Menu {
    /**
     * Fourteen round slots per page. The query limit and offset are both derived from this length.
     */
    private static final int[] SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
    /**
     * withZone supplies the zone the pattern's fields need when the value carries none of its own.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private final LotteryContext ctx;
    private final Player player;
    private int page;

    public HistoryMenu(LotteryContext ctx, Player player) {
        super(4, Messages.parse("<#f5c04a>✦</#f5c04a> <dark_gray>Lottery history"));
        this.ctx = ctx;
        this.player = player;
        Style.frame(inventory);
        load();
    }

    private void load() {
        Runtime rt = ctx.runtime().get();
        Messages m = rt.messages();
        Style.frame(inventory);
        inventory.setItem(4, Style.named(Material.BOOK, m.plain("gui.history.title"), null));
        inventory.setItem(31, Style.named(Material.ARROW, m.plain("gui.back"), null));
        inventory.setItem(30, page > 0 ? Style.named(Material.ARROW, m.plain("gui.prev"), null) : Style.background());
        inventory.setItem(32, Style.named(Material.ARROW, m.plain("gui.next-simple"), null));

        // Page 2 reads rounds starting at offset 28.
        int offset = page * SLOTS.length;
        int loading = page;
        // If any query fails, the menu keeps only its frame and the player gets the generic error.
        ctx.service().store().history(SLOTS.length, offset).thenCompose(rounds -> {
            // Load each round's payouts, then resolve the winners' names.
            List<CompletableFuture<List<LotteryStore.Payout>>> payouts = new ArrayList<>();
            rounds.forEach(r -> payouts.add(ctx.service().store().payoutsOfRound(r.id())));
            // allOf completes once every payout query has, so the joins below return without
            // waiting. A single failed query fails the whole chain.
            return CompletableFuture.allOf(payouts.toArray(CompletableFuture[]::new)).thenCompose(v -> {
                // The set drops duplicate winners, so each name is requested once.
                Set<UUID> ids = new HashSet<>();
                payouts.forEach(f -> f.join().forEach(p -> ids.add(p.player())));
                // Packs the rounds, the payout lists in round order and the name map into an array
                // that fill casts back by position.
                return ctx.players().names(ids).thenApply(names -> new Object[] {rounds,
                        payouts.stream().map(CompletableFuture::join).toList(), names});
            });
        }).thenAccept(data -> ctx.sched().entity(player, () -> {
            // A slower load of a page left since (two quick clicks) must not overwrite the current one.
            if (page == loading) fill(rt, data);
        })).exceptionally(e -> {
            // The error message is also sent on the player's scheduler, like the result.
            ctx.sched().entity(player, () -> player.sendMessage(m.chat("error.generic")));
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private void fill(Runtime rt, Object[] data) {
        Messages m = rt.messages();
        List<LotteryStore.Round> rounds = (List<LotteryStore.Round>) data[0];
        List<List<LotteryStore.Payout>> payouts = (List<List<LotteryStore.Payout>>) data[1];
        var names = (Map<UUID, String>) data[2];
        for (int i = 0; i < SLOTS.length; i++) {
            if (i >= rounds.size()) {
                inventory.setItem(SLOTS[i], null);
                continue;
            }
            var r = rounds.get(i);
            List<Component> lore = new ArrayList<>();
            lore.add(m.plain("gui.history.date", Messages.text("date",
                    DATE.format(r.drawnAt() == null ? r.drawAt() : r.drawnAt()))));
            lore.add(m.plain("gui.history.pool", Messages.component("pool", ctx.service().money(r.pool()))));
            lore.add(m.plain("gui.history.sold", Messages.text("tickets", r.ticketsSold()),
                    Messages.text("players", r.participants())));
            lore.add(Component.empty());
            if (payouts.get(i).isEmpty()) {
                lore.add(m.plain("gui.history.no-winner"));
            } else {
                for (var p : payouts.get(i)) {
                    // Winners whose names did not resolve are shown as "?".
                    lore.add(m.plain("gui.history.winner",
                            Messages.text("player", names.getOrDefault(p.player(), "?")),
                            Messages.component("amount", ctx.service().money(p.amount())),
                            Messages.text("tier", p.tierName())));
                }
            }
            // Gray dye marks a round without winners, and a nether star marks one with payouts.
            inventory.setItem(SLOTS[i], Style.named(payouts.get(i).isEmpty() ? Material.GRAY_DYE : Material.NETHER_STAR,
                    m.plain("gui.history.round", Messages.text("round", r.id())), lore));
        }
    }

    /**
     * Next is always allowed because the total number of rounds is not known here, while previous
     * stops at page 0. Back opens a new lottery menu.
     */
    @Override
    public void click(Player p, int slot, ClickType type) {
        Runtime rt = ctx.runtime().get();
        Sounds.play(p, rt.settings().gui().soundClick(), 0.5f, 1.3f);
        if (slot == 31) {
            new LotteryMenu(ctx, p).open(p);
        } else if (slot == 30 && page > 0) {
            page--;
            load();
        } else if (slot == 32) {
            page++;
            load();
        }
    }
}
