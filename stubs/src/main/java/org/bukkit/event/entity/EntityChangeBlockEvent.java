// Stand-in for Paper's org.bukkit.event.entity.EntityChangeBlockEvent API (the real Paper API is not served here).
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** An entity changes a block (e.g. an enderman takes it, sand lands). */
public final class EntityChangeBlockEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity entity;
    private final Block block;
    private final BlockData blockData;
    private boolean cancelled;

    public EntityChangeBlockEvent(Entity entity, Block block, BlockData blockData) {
        this.entity = entity;
        this.block = block;
        this.blockData = blockData;
    }

    public Entity getEntity() {
        return entity;
    }

    public Block getBlock() {
        return block;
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
