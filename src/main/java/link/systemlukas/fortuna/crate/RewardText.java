/*
 * Turns a Reward into player-facing text and a preview item. name either parses the reward's own
 * label or summarizes the parts that contents builds. contents yields one component per item spec
 * and one each for money, XP, levels and permissions, with commands shown only as a fallback. icon
 * chooses an item by a similar precedence, and the static helpers map a rarity to its color and
 * label.
 */
package link.systemlukas.fortuna.crate;

import java.util.ArrayList;
import java.util.List;

import link.systemlukas.fortuna.config.ItemSpec;
import link.systemlukas.fortuna.config.Rarity;
import link.systemlukas.fortuna.config.Reward;
import link.systemlukas.fortuna.util.Format;
import link.systemlukas.fortuna.util.Messages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Display helpers for rewards (labels, names, preview icons).
 */
public final class RewardText {
    private final Messages messages;
    private final Economy economy;

    public RewardText(Messages messages, Economy economy) {
        this.messages = messages;
        this.economy = economy;
    }

    /**
     * Reward name: explicit label, else a summary of contents (first two, "+N" when more), else "special".
     */
    public Component name(Reward reward) {
        if (reward.name() != null && !reward.name().isBlank()) {
            return Messages.parse(reward.name());
        }
        List<Component> parts = contents(reward);
        if (parts.isEmpty()) {
            return messages.plain("reward.special");
        }
        // Joins at most two parts with " + " and appends " +N" for the rest; for example, four
        // parts give "A + B +2", while exactly two give "A + B" with no suffix.
        return Component.join(JoinConfiguration.separator(Component.text(" + ")),
                              parts.stream().limit(2).toList()).append(parts.size() > 2 ? Component.text(" +" + (parts.size() - 2)) : Component.empty());
    }

    /**
     * All reward components as text parts.
     */
    public List<Component> contents(Reward reward) {
        List<Component> out = new ArrayList<>();
        for (ItemSpec item : reward.items()) {
            Component name = ItemFactory.name(item);
            // The amount prefix appears only above one, so a single item shows its bare name.
            out.add(item.amount() > 1 ? Component.text(item.amount() + "x ").append(name) : name);
        }
        if (reward.hasMoney()) {
            out.add(Component.text(economy.format(reward.money())));
        }
        if (reward.xp() > 0) {
            out.add(messages.plain("reward.xp", Messages.text("amount", Format.amount(reward.xp()))));
        }
        if (reward.xpLevels() > 0) {
            out.add(messages.plain("reward.xp-levels", Messages.text("amount", reward.xpLevels())));
        }
        if (!reward.permissions().isEmpty()) {
            // Permissions add one shared label, however many nodes the reward grants.
            out.add(messages.plain("reward.permission"));
        }
        // Commands count as "special" only when nothing else was listed, so a reward with items
        // plus commands shows just the items.
        if (!reward.commands().isEmpty() && out.isEmpty()) {
            out.add(messages.plain("reward.special"));
        }
        return out;
    }

    /**
     * Preview-menu icon for a reward: explicit display item, else its primary thing, else a neutral marker.
     */
    public ItemStack icon(Reward reward) {
        if (reward.display() != null) {
            return ItemFactory.build(reward.display());
        }
        if (!reward.items().isEmpty()) {
            return ItemFactory.build(reward.items().get(0));
        }
        Material material;
        // Without a display or item, money wins, then XP or levels, then permissions; a
        // commands-only or empty reward gets a command block.
        if (reward.hasMoney()) material = Material.GOLD_INGOT;
        else if (reward.xp() > 0 || reward.xpLevels() > 0) material = Material.EXPERIENCE_BOTTLE;
        else material = !reward.permissions().isEmpty() ? Material.NAME_TAG : Material.COMMAND_BLOCK;
        return new ItemStack(material);
    }

    public static TextColor color(Rarity rarity) {
        // Adventure returns null here when the rarity color is not a valid hex string.
        return TextColor.fromHexString(rarity.color());
    }

    public static Component rarityLabel(Rarity rarity) {
        return Messages.parse(rarity.tag("◆ " + rarity.name()));
    }

}
