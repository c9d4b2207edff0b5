// Stand-in for Paper's org.bukkit.event.world.WorldLoadEvent API (the real Paper API is not served here).
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A world was loaded. */
public final class WorldLoadEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final World world;

    public WorldLoadEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
