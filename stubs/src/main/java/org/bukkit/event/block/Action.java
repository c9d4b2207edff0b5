// Stand-in for Paper's org.bukkit.event.block.Action API (the real Paper API is not served here).
package org.bukkit.event.block;

/** What a player did in a PlayerInteractEvent. */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL
}
