// Stand-in server: a plain inventory (menus from Bukkit.createInventory, a player's crafting grid).
package standin;

import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots hold copies of the stacks put in, so later changes to a caller's stack do not leak in. */
class InventoryImpl implements Inventory {
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final Component title;

    InventoryImpl(InventoryHolder holder, int size, Component title) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack s = slots[index];
        return s == null ? null : s.clone();
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = Items.empty(item) ? null : item.clone();
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = slots[i] == null ? null : slots[i].clone();
        return out;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    /** The slots addItem may fill: all of them here, the 36 storage slots for a player. */
    int storageSize() {
        return slots.length;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (Items.empty(item)) continue;
            int left = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            // First top up similar stacks, then use empty slots, so items gather in few stacks.
            for (int s = 0; s < storageSize() && left > 0; s++) {
                ItemStack here = slots[s];
                if (here != null && here.isSimilar(item) && here.getAmount() < max) {
                    int move = Math.min(left, max - here.getAmount());
                    here.setAmount(here.getAmount() + move);
                    left -= move;
                }
            }
            for (int s = 0; s < storageSize() && left > 0; s++) {
                if (slots[s] == null) {
                    int move = Math.min(left, max);
                    ItemStack put = item.clone();
                    put.setAmount(move);
                    slots[s] = put;
                    left -= move;
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
