// Stand-in for Paper's org.bukkit.entity.Entity API (the real Paper API is not served here).
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/** Something placed in a world: a player, a display, a hit box, a dropped item, a firework. */
public interface Entity {
    UUID getUniqueId();

    /** A copy: callers add offsets to it. */
    Location getLocation();

    World getWorld();

    /** False once removed (or, for a player, once it quit). */
    boolean isValid();

    void remove();

    void setPersistent(boolean persistent);

    void setGlowing(boolean glowing);

    PersistentDataContainer getPersistentDataContainer();

    /** Runs tasks on the thread owning this entity; refuses them once the entity is gone. */
    EntityScheduler getScheduler();
}
