// Stand-in server: a player's inventory (Paper's org.bukkit.inventory.PlayerInventory behaviour).
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots 0..35 storage with the hotbar (0..8) first, 36..39 armour, 40 off hand. */
final class PlayerInventoryImpl extends InventoryImpl implements PlayerInventory {
    static final int STORAGE = 36;
    static final int OFF_HAND = 40;
    private volatile int held;

    PlayerInventoryImpl(PlayerImpl owner) {
        super(owner, 41, net.kyori.adventure.text.Component.text("Inventory"));
    }

    @Override
    int storageSize() {
        return STORAGE;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return java.util.Arrays.copyOf(getContents(), STORAGE);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(held));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(held, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slot is 0..8, was " + slot);
        held = slot;
    }

    private static ItemStack orAir(ItemStack s) {
        return s == null ? new ItemStack(Material.AIR) : s;
    }
}
