/*
 * Draws the current lottery round for one player: a header with the pool, time left and round id,
 * buy buttons, the player's stake and chance, a history shortcut, the bar toggle and a claim
 * button. Everything is recomputed from LotteryService on each render. refresh redraws on every
 * ticker beat, so purchases show up without a redraw in click. Clicks buy or claim through the
 * service, open HistoryMenu, or flip the bar setting in both the cache and the player store.
 */
package link.systemlukas.fortuna.gui;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.config.Settings;
import link.systemlukas.fortuna.lottery.LotteryService;
import link.systemlukas.fortuna.storage.LotteryStore;
import link.systemlukas.fortuna.util.Format;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sounds;
import link.systemlukas.fortuna.util.TimeFormat;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * The lottery screen: live pool, the player's stake and draw chance, buy buttons, the history
 * shortcut, the bar opt-out toggle, and prize claim. Refreshes on the {@link MenuTicker} beat.
 */
public final class LotteryMenu extends Menu {
    /**
     * Ticket counts for the buy buttons, matched by index with BUY_SLOTS.
     */
    private static final int[] AMOUNTS = {1, 5, 10, 25};
    private static final int[] BUY_SLOTS = {11, 12, 13, 14};
    /**
     * This slot buys whatever remains of the player's allowance.
     */
    private static final int MAX_SLOT = 15;
    private final LotteryContext ctx;
    private final Player player;

    public LotteryMenu(LotteryContext ctx, Player player) {
        super(4, Messages.parse("<#f5c04a>✦</#f5c04a> <dark_gray>Lottery"));
        this.ctx = ctx;
        this.player = player;
        render();
    }

    private void render() {
        Runtime rt = ctx.runtime().get();
        Messages m = rt.messages();
        Settings.Lottery cfg = rt.settings().lottery();
        LotteryService service = ctx.service();
        Style.frame(inventory);
        LotteryStore.Round round = service.round();
        // With no round, only the barrier is placed after the frame, and the method stops.
        if (round == null) {
            inventory.setItem(13, Style.named(Material.BARRIER, m.plain("lottery.disabled-gui"), null));
            return;
        }
        int mine = service.ticketsOf(player.getUniqueId());
        long total = round.ticketsSold();

        // Header: pool, time left, round id.
        String time = TimeFormat.compact(service.untilDraw().isNegative() ? Duration.ZERO : service.untilDraw());
        inventory.setItem(4, Style.named(Material.CLOCK, m.plain("gui.lottery.title", Messages.text("time", time)),
                List.of(m.plain("gui.lottery.pool", Messages.component("pool", service.money(round.pool()))),
                        m.plain("gui.lottery.sold", Messages.text("tickets", total),
                                Messages.text("players", round.participants())),
                        m.plain("gui.lottery.round", Messages.text("round", round.id())))));

        // The remaining allowance is never negative: with a maximum of 50 and 47 owned, 3 are
        // left.
        int left = Math.max(0, cfg.maxTicketsPerPlayer() - mine);
        for (int i = 0; i < AMOUNTS.length; i++) {
            inventory.setItem(BUY_SLOTS[i], button(rt, AMOUNTS[i], left));
        }
        // Shows at least 1, so a spent allowance still shows a greyed single-ticket button. With 3
        // left, it offers 3.
        inventory.setItem(MAX_SLOT, button(rt, Math.max(1, left), left));

        // Your chance.
        double chance = total == 0 ? 0 : 100.0 * mine / total;
        inventory.setItem(22, Style.named(Material.PAPER, m.plain("gui.lottery.mine",
                        Messages.text("tickets", mine), Messages.text("max", cfg.maxTicketsPerPlayer())),
                List.of(m.plain("gui.lottery.chance", Messages.text("chance", Format.percent(chance))),
                        m.plain("gui.lottery.price", Messages.component("price", service.money(cfg.ticketPrice()))))));

        inventory.setItem(20, Style.named(Material.BOOK, m.plain("gui.lottery.history"), m.plainList("gui.lottery.history-lore")));

        // Bar opt-out toggle.
        boolean bar = ctx.cache().get(player.getUniqueId()).map(s -> s.lotteryBar).orElse(true);
        inventory.setItem(24, Style.named(bar ? Material.LIME_DYE : Material.GRAY_DYE,
                m.plain(bar ? "gui.lottery.bar-on" : "gui.lottery.bar-off"),
                m.plainList("gui.lottery.bar-lore")));

        inventory.setItem(26, Style.named(Material.CHEST, m.plain("gui.lottery.claim"), m.plainList("gui.lottery.claim-lore")));
        inventory.setItem(31, Style.named(Material.BARRIER, m.plain("gui.close"), null));
    }

    private ItemStack button(Runtime rt, int n, int left) {
        Messages m = rt.messages();
        Settings.Lottery cfg = rt.settings().lottery();
        // A button is enabled only when n fits the allowance. With 3 left, 1 is enabled and 5, 10
        // and 25 are grey. The cost shown is the price times n.
        boolean ok = n <= left && left > 0;
        BigDecimal cost = cfg.ticketPrice().multiply(BigDecimal.valueOf(n));
        return Style.named(ok ? Material.LIME_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE,
                m.plain(ok ? "gui.lottery.buy" : "gui.lottery.buy-unavailable", Messages.text("n", n)),
                List.of(m.plain("gui.lottery.cost", Messages.component("cost", ctx.service().money(cost)))));
    }

    @Override
    public void refresh() {
        render();
    }

    @Override
    public void click(Player p, int slot, ClickType type) {
        Runtime rt = ctx.runtime().get();
        Sounds.play(p, rt.settings().gui().soundClick(), 0.5f, 1.3f);
        // Recomputed from the service at click time rather than taken from the last render.
        int left = Math.max(0, rt.settings().lottery().maxTicketsPerPlayer() - ctx.service().ticketsOf(p.getUniqueId()));
        for (int i = 0; i < BUY_SLOTS.length; i++) {
            if (slot == BUY_SLOTS[i]) {
                ctx.service().buy(p, AMOUNTS[i]);
                return; // the ticker refreshes the pool; buttons re-render on the next beat
            }
        }
        switch (slot) {
            // Buys the whole remaining allowance, and nothing when it is zero.
            case MAX_SLOT -> {
                if (left > 0) {
                    ctx.service().buy(p, left);
                }
            }
            case 20 -> new HistoryMenu(ctx, p).open(p);
            case 24 -> {
                // Reads the value the same way render does and inverts it. The cache changes only
                // if the player has an entry, but the store is written either way, and render runs
                // at once so the dye flips immediately.
                boolean next = !ctx.cache().get(p.getUniqueId()).map(s -> s.lotteryBar).orElse(true);
                ctx.cache().get(p.getUniqueId()).ifPresent(s -> s.lotteryBar = next);
                ctx.players().setLotteryBar(p.getUniqueId(), next);
                render();
            }
            // Claiming is left entirely to the service.
            case 26 -> ctx.service().claimFor(p);
            case 31 -> p.closeInventory();
            default -> { }
        }
    }
}
