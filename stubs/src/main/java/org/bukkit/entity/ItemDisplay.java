// Stand-in for Paper's org.bukkit.entity.ItemDisplay API (the real Paper API is not served here).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A display showing an item. */
public interface ItemDisplay extends Display {
    void setItemStack(ItemStack item);
}
