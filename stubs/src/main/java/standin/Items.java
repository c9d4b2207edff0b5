// Stand-in server: how an item stack is written in printed lines (material x amount "name" | lore).
package standin;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class Items {
    private Items() {
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    /** e.g. {@code DIAMOND x3 "Name" | lore1 | lore2}. */
    static String describe(ItemStack item) {
        if (empty(item)) return "AIR";
        StringBuilder b = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) b.append(" \"").append(Output.plain(meta.displayName())).append('"');
            List<Component> lore = meta.lore();
            if (lore != null) for (Component line : lore) b.append(" | ").append(Output.plain(line));
        }
        return b.toString();
    }
}
