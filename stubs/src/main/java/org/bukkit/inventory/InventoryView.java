// Stand-in for Paper's org.bukkit.inventory.InventoryView API (the real Paper API is not served here).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * What a player has open: the top inventory (a menu, or the player's crafting grid) above the
 * player's own inventory. Raw slots number the top first, then the bottom.
 */
public interface InventoryView {
    HumanEntity getPlayer();

    Inventory getTopInventory();

    Inventory getBottomInventory();
}
