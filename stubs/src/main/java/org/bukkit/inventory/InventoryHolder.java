// Stand-in for Paper's org.bukkit.inventory.InventoryHolder API (the real Paper API is not served here).
package org.bukkit.inventory;

/** Owner of an inventory, so an open inventory can be traced back to it. */
public interface InventoryHolder {
    Inventory getInventory();
}
