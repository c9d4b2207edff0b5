/*
 * Orders a crate's rewards and turns one reward into its inventory icon; both the preview and the
 * editor use these helpers. sorted decides display order, and percent gives a reward's share of
 * the crate's total weight. item assembles the icon's name, lore and flags from the runtime's
 * messages, text helpers and rarity settings.
 */
package link.systemlukas.fortuna.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.config.Rarity;
import link.systemlukas.fortuna.config.Reward;
import link.systemlukas.fortuna.crate.RewardText;
import link.systemlukas.fortuna.util.Format;
import link.systemlukas.fortuna.util.Messages;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds the display item for a reward: rarity, chance, contents and pity.
 * Admin views also show the weight and id.
 */
final class RewardView {

    private RewardView() {
    }

    /**
     * Rewards are ordered highest rank first. Within a rank, the lower weight comes first, so the
     * rarer reward leads. Equal weights fall back to id order.
     */
    static List<Reward> sorted(Crate crate) {
        return crate.rewards().stream()
                .sorted(Comparator.comparingInt(Reward::rank).reversed()
                        .thenComparingDouble(Reward::weight)
                        .thenComparing(Reward::id))
                .toList();
    }

    /**
     * A weight of 5 in a crate totalling 200 gives 2.5. A total of zero or less returns 0 instead
     * of dividing.
     */
    static double percent(Crate crate, Reward reward) {
        double total = crate.totalWeight();
        return total <= 0 ? 0 : reward.weight() / total * 100.0;
    }

    static ItemStack item(link.systemlukas.fortuna.Runtime rt, Crate crate, Reward reward, boolean admin) {
        Messages m = rt.messages();
        Rarity rarity = rt.settings().rarities().get(reward.rarity());

        ItemStack icon = rt.text().icon(reward);
        // Keep the stack count between 1 and the item's max stack size.
        icon.setAmount(Math.max(1, Math.min(icon.getMaxStackSize(), icon.getAmount())));

        ItemMeta meta = icon.getItemMeta();
        meta.displayName(Messages.noItalic(rt.text().name(reward).color(RewardText.color(rarity))));

        // The lore is built in order: rarity label, blank line, chance, then the optional
        // contents, pity and admin sections, each preceded by a blank line.
        List<Component> lore = new ArrayList<>();
        lore.add(Messages.noItalic(RewardText.rarityLabel(rarity)));
        lore.add(Component.empty());
        lore.add(m.plain("gui.reward.chance", Messages.text("chance", Format.percent(percent(crate, reward)))));

        List<Component> contents = rt.text().contents(reward);
        if (!contents.isEmpty()) {
            lore.add(Component.empty());
            lore.add(m.plain("gui.reward.contains"));
            for (Component c : contents) {
                lore.add(m.plain("gui.reward.line", Messages.component("what", c)));
            }
        }
        // The pity note appears only on rewards whose rank the crate's pity counts as qualifying,
        // and it states the threshold number of opens.
        if (crate.pity().enabled() && crate.pity().qualifies(reward.rank())) {
            lore.add(Component.empty());
            lore.add(m.plain("gui.reward.pity", Messages.text("opens", crate.pity().threshold())));
        }
        if (admin) {
            lore.add(Component.empty());
            lore.add(m.plain("gui.reward.weight",
                    Messages.text("weight", Format.amount(reward.weight())),
                    Messages.text("id", reward.id())));
        }
        // Hide the item's default tooltip extras.
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP,
                ItemFlag.HIDE_ENCHANTS);
        icon.setItemMeta(meta);
        return icon;
    }
}
