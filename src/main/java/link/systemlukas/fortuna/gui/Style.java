package link.systemlukas.fortuna.gui;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The shared look of Fortuna's menus: icons, filler panes and the border frame. */
public final class Style {

    /** Fills the frame and the slots a page has no use for. */
    private static final Material BACKGROUND = Material.BLACK_STAINED_GLASS_PANE;

    private Style() {}

    /**
     * An icon with the given name and lore; a null lore leaves the item without one. Names are
     * used as given, so callers pass components that are already free of the default italics.
     */
    public static ItemStack named(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Air has no meta and cannot carry a name.
        if (meta == null) return item;
        meta.displayName(name);
        if (lore != null) meta.lore(lore);
        // Icons are not tools: their attribute lines and vanilla extras would only add noise.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
        return item;
    }

    /** A decorative pane of the given material with an empty name, so hovering shows nothing. */
    public static ItemStack pane(Material material) {
        return named(material, Component.empty(), null);
    }

    /** The blank filler of the frame, also used where a control is currently unavailable. */
    static ItemStack background() {
        return pane(BACKGROUND);
    }

    /**
     * Draws the border (top and bottom rows, left and right columns) with the background and
     * clears the interior, so a re-render never shows what the last one left there. Controls are
     * placed on top of the border afterwards.
     */
    static void frame(Inventory inventory) {
        int rows = inventory.getSize() / 9;
        ItemStack filler = background();
        for (int slot = 0; slot < rows * 9; slot++) {
            int row = slot / 9;
            int column = slot % 9;
            boolean border = row == 0 || row == rows - 1 || column == 0 || column == 8;
            inventory.setItem(slot, border ? filler : null);
        }
    }
}
