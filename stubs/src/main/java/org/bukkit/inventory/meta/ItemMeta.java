// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta API (the real Paper API is not served here).
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * The extra data of an item: name, lore, enchantments, flags and custom values. An ItemStack hands
 * out copies, so changes only reach the item through ItemStack#setItemMeta.
 */
public interface ItemMeta {

    /** The custom name, or null when the item shows its vanilla name. */
    Component displayName();

    /** Sets the custom name; null removes it. */
    void displayName(Component name);

    boolean hasDisplayName();

    /** The lore lines, or null when the item has none. */
    List<Component> lore();

    /** Sets the lore; null or an empty list removes it. */
    void lore(List<Component> lore);

    /** True forces the enchantment glint on, false off; null leaves it to the enchantments. */
    void setEnchantmentGlintOverride(Boolean override);

    /** Sets the resource pack model number; null removes it. */
    void setCustomModelData(Integer data);

    /**
     * Adds or replaces an enchantment. Without ignoreLevelRestriction, levels above the
     * enchantment's normal maximum are refused. True when the meta changed.
     */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    void setUnbreakable(boolean unbreakable);

    /** The item's custom values; the container belongs to this meta copy. */
    PersistentDataContainer getPersistentDataContainer();
}
