/*
 * Starts one repeating global task. For each online player, it checks on that player's own
 * scheduler whether the open top inventory belongs to a Menu, and if so calls refresh.
 */
package link.systemlukas.fortuna.gui;

import link.systemlukas.fortuna.util.Sched;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;

/** Ticks open Fortuna menus so dynamic timers and amounts stay live. */
public final class MenuTicker {
    private MenuTicker() { }

    public static void start(Sched sched) {
        sched.globalRepeat(20L, task -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                sched.entity(p, () -> {
                    InventoryHolder holder = p.getOpenInventory().getTopInventory().getHolder();
                    // Other inventories are skipped, and menus that keep the default refresh do
                    // nothing.
                    if (holder instanceof Menu menu) {
                        menu.refresh();
                    }
                });
            }
        });
    }
}
