// Stand-in server: what a player has open (Paper's org.bukkit.inventory.InventoryView behaviour).
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Top inventory over the player's own; raw slots count the top first. */
record ViewImpl(PlayerImpl player, InventoryImpl top, PlayerInventoryImpl bottom) implements InventoryView {
    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }
}
