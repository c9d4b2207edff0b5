/*
 * Shows one crate to a player as a read-only, paged preview: a card with the viewer's keys and
 * opens, the rewards in a 28-slot grid, a strip of per-rarity chances and counts, and pity
 * progress when the crate has pity enabled. The constructor fixes the crate, the sorted reward
 * list and the admin flag once. render then rebuilds every slot from the current runtime and
 * player cache. Clicks only change the page and re-render, or close the inventory, so the crate
 * and cache are never modified here.
 */
package link.systemlukas.fortuna.gui;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.config.Rarity;
import link.systemlukas.fortuna.config.Reward;
import link.systemlukas.fortuna.crate.PlayerCache;
import link.systemlukas.fortuna.crate.RewardText;
import link.systemlukas.fortuna.util.Format;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sounds;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Browse menu: contents, chances, pity and your personal standing. Read only.
 */
public final class PreviewMenu extends Menu {

    /**
     * This is the inner 7x4 block of the 6-row inventory, rows 1 to 4 without the outer columns.
     * Its length of 28 is the page size render divides by.
     */
    private static final int[] REWARD_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
    private static final int[] RARITY_SLOTS = {47, 48, 49, 50, 51};

    private final Supplier<link.systemlukas.fortuna.Runtime> runtime;
    private final PlayerCache cache;
    private final Crate crate;
    private final List<Reward> sorted;
    private final boolean admin;
    /**
     * The page index is zero-based and starts at 0. It is kept in range only by the clamp in
     * render, which click relies on when it increments.
     */
    private int page;

    public PreviewMenu(Supplier<link.systemlukas.fortuna.Runtime> runtime, PlayerCache cache, Crate crate,
            Player viewer) {
        super(6, Messages.parse("<#f5c04a>◆</#f5c04a> <dark_gray>").append(Messages.parse(crate.name())));
        this.runtime = runtime;
        this.cache = cache;
        this.crate = crate;
        this.sorted = RewardView.sorted(crate);
        this.admin = viewer.hasPermission("fortuna.admin.edit");
        render(viewer);
    }

    private void render(Player viewer) {
        link.systemlukas.fortuna.Runtime rt = runtime.get();
        Messages m = rt.messages();
        Style.frame(inventory);

        // Corner accents in the crate's colour.
        Material accent = crate.look().accent() == null ? null : Material.matchMaterial(crate.look().accent());
        if (accent != null) {
            // Slots 0, 8 and 45 are three of the corners; 53 is skipped because it holds the close
            // button.
            for (int corner : new int[]{0, 8, 45}) {
                inventory.setItem(corner, Style.pane(accent));
            }
        }

        // A viewer with no cached state is read through a fresh State instead of an absent one.
        PlayerCache.State state = cache.get(viewer.getUniqueId()).orElse(new PlayerCache.State());

        // Crate card.
        Material block = Material.matchMaterial(crate.blockMaterial());
        inventory.setItem(4, Style.named(
                block == null ? Material.CHEST : block,
                Messages.noItalic(Messages.parse(crate.name())),
                List.of(
                        m.plain("gui.preview.keys", Messages.text("keys", state.keys(crate.id()))),
                        m.plain("gui.preview.opens", Messages.text("opens", state.opens(crate.id())))
                )));

        // Rewards.
        int pages = Math.max(1, (sorted.size() + REWARD_SLOTS.length - 1) / REWARD_SLOTS.length);
        // This is ceiling division with a floor of one page. 30 rewards give (30 + 27) / 28 = 2
        // pages, and an empty crate still has one. The page is then clamped to 0..pages-1.
        page = Math.max(0, Math.min(page, pages - 1));
        for (int i = 0; i < REWARD_SLOTS.length; i++) {
            // On page 1 of that example, idx runs from 28 to 55. Only the first two slots get
            // rewards; the rest are set to null, which clears items left from the previous page.
            int idx = page * REWARD_SLOTS.length + i;
            inventory.setItem(REWARD_SLOTS[i], idx < sorted.size()
                    ? RewardView.item(rt, crate, sorted.get(idx), admin) : null);
        }

        inventory.setItem(46, page > 0
                ? Style.named(Material.ARROW, m.plain("gui.prev"), null) : Style.background());
        // page + 2 is the one-based number of the next page, so on page index 0 of 2 the arrow
        // reads page 2 of 2.
        inventory.setItem(52, page < pages - 1
                ? Style.named(Material.ARROW, m.plain("gui.next",
                Messages.text("page", page + 2), Messages.text("pages", pages)), null) : Style.background());

        // Rarity strip: pane + total chance + count per rarity.
        Map<String, Rarity> rarities = rt.settings().rarities();
        // Rarities are ordered highest rank first and cut to the five strip slots. With fewer
        // rarities, the trailing slots keep whatever the frame set.
        List<Rarity> ordered = rarities.values().stream()
                .sorted(Comparator.comparingInt(Rarity::rank).reversed())
                .limit(RARITY_SLOTS.length)
                .toList();
        double total = crate.totalWeight();
        for (int i = 0; i < ordered.size(); i++) {
            Rarity r = ordered.get(i);
            // A rarity's chance is its summed reward weight over the crate's total weight. Rewards
            // of weight 5 and 15 in a crate totalling 80 give 20 / 80 * 100 = 25%. A total of zero
            // or less shows 0 instead of dividing.
            double weight = crate.rewards().stream().filter(x -> x.rarity().equals(r.id()))
                    .mapToDouble(Reward::weight).sum();
            long count = crate.rewards().stream().filter(x -> x.rarity().equals(r.id())).count();
            Material pane = Material.matchMaterial(r.pane());
            inventory.setItem(RARITY_SLOTS[i], Style.named(
                    pane == null ? Material.GRAY_STAINED_GLASS_PANE : pane,
                    Messages.noItalic(RewardText.rarityLabel(r)),
                    List.of(
                            m.plain("gui.preview.rarity-chance",
                                    Messages.text("chance", Format.percent(total <= 0 ? 0 : weight / total * 100.0))),
                            m.plain("gui.preview.rarity-count", Messages.text("count", count)))));
        }

        // Odds / pity.
        inventory.setItem(17, Style.named(Material.BOOK,
                m.plain("gui.preview.odds-title"), m.plainList("gui.preview.odds-lore")));

        if (crate.pity().enabled()) {
            // If the pity rarity id is not a configured rarity, min is null and the raw id is
            // shown as plain text.
            Rarity min = rarities.get(crate.pityRarity());
            int misses = state.misses.getOrDefault(crate.id(), 0);
            inventory.setItem(26, Style.named(Material.NETHER_STAR,
                    m.plain("gui.preview.pity-title"),
                    List.of(
                            m.plain("gui.preview.pity-line1",
                                    Messages.text("threshold", crate.pity().threshold()),
                                    Messages.component("rarity", min == null
                                            ? Component.text(crate.pityRarity())
                                            : RewardText.rarityLabel(min))),
                            m.plain("gui.preview.pity-line2",
                                    Messages.text("left", crate.pity().opensUntilGuarantee(misses)),
                                    Messages.text("misses", misses)))));
        }

        inventory.setItem(53, Style.named(Material.BARRIER, m.plain("gui.close"), null));
    }

    @Override
    public void click(Player player, int slot, ClickType type) {
        link.systemlukas.fortuna.Runtime rt = runtime.get();
        if (slot == 46 && page > 0) {
            page--;
            render(player);
            Sounds.play(player, rt.settings().gui().soundClick(), 0.6f, 1.2f);
        } else if (slot == 52) {
            // There is no upper check here. On the last page, the clamp in render undoes the
            // increment, so the view stays the same.
            page++;
            render(player);
            Sounds.play(player, rt.settings().gui().soundClick(), 0.6f, 1.2f);
        } else if (slot == 53) {
            player.closeInventory();
        }
    }
}
