// Stand-in for Paper's org.bukkit.event.entity.EntityExplodeEvent API (the real Paper API is not served here).
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An entity (e.g. TNT; may be null) exploded; handlers may remove blocks from the list to spare them. */
public final class EntityExplodeEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity entity;
    private final Location location;
    private final List<Block> blocks;
    private boolean cancelled;

    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks) {
        this.entity = entity;
        this.location = location;
        this.blocks = blocks;
    }

    public Entity getEntity() {
        return entity;
    }

    public Location getLocation() {
        return location;
    }

    /** The blocks the explosion will destroy: the same mutable list the firing code reads back. */
    public List<Block> blockList() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
