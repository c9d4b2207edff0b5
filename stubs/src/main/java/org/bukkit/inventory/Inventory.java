// Stand-in for Paper's org.bukkit.inventory.Inventory API (the real Paper API is not served here).
package org.bukkit.inventory;

import java.util.HashMap;

/** Numbered slots holding item stacks; an empty slot reads as null. */
public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    /** Stores a copy; null or air clears the slot. */
    void setItem(int index, ItemStack item);

    /** Copies of all slots, index i being slot i. */
    ItemStack[] getContents();

    /** The slots items are stored in (for a player: the 36 storage slots, hotbar first). */
    ItemStack[] getStorageContents();

    /**
     * Stacks each item onto similar stacks up to the max stack size, then into empty storage
     * slots; returns what did not fit, keyed by the argument's index.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    void clear();

    InventoryHolder getHolder();
}
