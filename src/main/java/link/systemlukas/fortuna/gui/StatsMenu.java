/*
 * Displays a read-only stats screen for one player, built entirely in the constructor from a Data
 * snapshot and the crates it is given. Slot 4 sums the per-crate open counts into a total. The
 * second row shows up to seven crates with opens, keys and pity progress. The third row shows up
 * to seven rarities with counts and their percent of that total. The only click handled is the
 * close button.
 */
package link.systemlukas.fortuna.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.config.Rarity;
import link.systemlukas.fortuna.crate.RewardText;
import link.systemlukas.fortuna.util.Messages;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Per player aggregate stats; the data is passed in already computed.
 */
public final class StatsMenu extends Menu {

    /** Stats snapshot for one player. */
    public record Data(String name, Map<String, Integer> perCrate, Map<String, Integer> perRarity,
                       Map<String, Integer> misses, int pityTriggers,
                       Map<String, Long> keys) {
    }

    public StatsMenu(link.systemlukas.fortuna.Runtime rt, Collection<Crate> crates, Data data) {
        super(4, Messages.parse("<#f5c04a>◆</#f5c04a> <dark_gray>Stats <white>" + data.name()));
        Messages m = rt.messages();
        Style.frame(inventory);

        // Total opens is the sum over perCrate, and it is the denominator for every rarity share
        // below.
        int total = data.perCrate().values().stream().mapToInt(Integer::intValue).sum();
        inventory.setItem(4, Style.named(Material.PLAYER_HEAD,
                m.plain("gui.stats.title", Messages.text("player", data.name())),
                List.of(
                        m.plain("gui.stats.total", Messages.text("opens", total)),
                        m.plain("gui.stats.pity-triggers", Messages.text("n", data.pityTriggers())))));

        int slot = 10;
        for (Crate c : crates) {
            // Slots 10 to 16 hold seven crates in the collection's iteration order; any further
            // crates are not shown.
            if (slot > 16) {
                break;
            }
            Material block = Material.matchMaterial(c.blockMaterial());
            List<Component> lore = new ArrayList<>();
            lore.add(m.plain("gui.stats.crate-opens",
                    Messages.text("opens", data.perCrate().getOrDefault(c.id(), 0))));
            lore.add(m.plain("gui.stats.crate-keys", Messages.text("keys", data.keys().getOrDefault(c.id(), 0L))));
            if (c.pity().enabled()) {
                // Pity progress appears only for crates with pity enabled. It uses the player's
                // misses, which default to 0 when none are recorded.
                int misses = data.misses().getOrDefault(c.id(), 0);
                lore.add(m.plain("gui.stats.crate-pity",
                        Messages.text("left", c.pity().opensUntilGuarantee(misses))));
            }
            inventory.setItem(slot++, Style.named(block == null ? Material.CHEST : block,
                    Messages.noItalic(Messages.parse(c.name())), lore));
        }

        // Rarity breakdown: raw counts plus a rounded percent share.
        List<Rarity> rarities = rt.settings().rarities().values().stream()
                .sorted(Comparator.comparingInt(Rarity::rank).reversed()).toList();
        int rs = 19;
        for (Rarity r : rarities) {
            if (rs > 25) {
                break;
            }
            Material pane = Material.matchMaterial(r.pane());
            int n = data.perRarity().getOrDefault(r.id(), 0);
            // The share is rounded to a whole percent: 3 of 8 opens is 37.5, shown as 38. With no
            // opens at all, the share is the string 0, which avoids dividing by zero.
            inventory.setItem(rs++, Style.named(pane == null ? Material.GRAY_STAINED_GLASS_PANE : pane,
                    Messages.noItalic(RewardText.rarityLabel(r)),
                    List.of(m.plain("gui.stats.rarity-count", Messages.text("n", n),
                            Messages.text("share", total == 0 ? "0" : String.valueOf(Math.round(100.0 * n / total)))))));
        }

        inventory.setItem(31, Style.named(Material.BARRIER, m.plain("gui.close"), null));
    }

    @Override
    public void click(Player player, int slot, ClickType type) {
        if (slot == 31) {
            player.closeInventory();
        }
    }
}
