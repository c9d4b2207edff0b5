// Stand-in for Paper's org.bukkit.inventory.ItemFlag API (the real Paper API is not served here).
package org.bukkit.inventory;

/** Parts of an item's tooltip that can be hidden. */
public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DESTROYS, HIDE_PLACED_ON, HIDE_ADDITIONAL_TOOLTIP,
    HIDE_DYE, HIDE_ARMOR_TRIM, HIDE_STORED_ENCHANTS
}
