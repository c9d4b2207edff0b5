// Stand-in for Paper's org.bukkit.entity.Firework API (the real Paper API is not served here).
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

/** A launched firework rocket. */
public interface Firework extends Entity {
    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);
}
