// Stand-in for Paper's org.bukkit.entity.HumanEntity API (the real Paper API is not served here).
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** An entity with an inventory (it holds it) and an open inventory view. */
public interface HumanEntity extends Entity, InventoryHolder {
    String getName();

    PlayerInventory getInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** Never null: without an opened menu it is the player's own inventory view. */
    InventoryView getOpenInventory();
}
