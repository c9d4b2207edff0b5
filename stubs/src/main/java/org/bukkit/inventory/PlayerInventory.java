// Stand-in for Paper's org.bukkit.inventory.PlayerInventory API (the real Paper API is not served here).
package org.bukkit.inventory;

/** A player's inventory: slots 0..35 storage (0..8 the hotbar), 36..39 armour, 40 off hand. */
public interface PlayerInventory extends Inventory {
    /** Never null: an empty hand is an AIR stack. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    /** Never null: an empty hand is an AIR stack. */
    ItemStack getItemInOffHand();

    /** null clears the off hand. */
    void setItemInOffHand(ItemStack item);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
