package link.systemlukas.fortuna.gui;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Base for Fortuna's inventories. Each menu is the {@link InventoryHolder} of its own inventory,
 * so an open inventory can be traced back to the menu that created it.
 */
public abstract class Menu implements InventoryHolder {
    /**
     * Owned by this menu, which is its holder, so listeners and the ticker can map an open
     * inventory back to it.
     */
    protected final Inventory inventory;

    protected Menu(int rows, Component title) {
        // rows * 9 slots, for example 6 rows giving 54.
        this.inventory = Bukkit.createInventory(this, rows * 9, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Handle a click at {@code slot}. */
    public abstract void click(Player player, int slot, ClickType type);

    /** Called when the inventory closes; default no-op. */
    public void closed(Player player) { }

    /** Re-render dynamic content (timers, amounts); default no-op. */
    public void refresh() { }

    /** Opens this menu for the player. */
    public void open(Player player) {
        player.openInventory(inventory);
    }
}
