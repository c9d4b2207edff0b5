// Stand-in for Paper's org.bukkit.entity.Item API (the real Paper API is not served here).
package org.bukkit.entity;

/** An item stack lying in the world, e.g. a leftover dropped at a player's feet. */
public interface Item extends Entity {
}
