// Stand-in for Paper's org.bukkit.event.block.BlockPistonExtendEvent API (the real Paper API is not served here).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A piston pushes blocks. */
public final class BlockPistonExtendEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Block block;
    private final List<Block> blocks;
    private final BlockFace direction;
    private boolean cancelled;

    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
        this.block = block;
        this.blocks = blocks;
        this.direction = direction;
    }

    public Block getBlock() {
        return block;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public BlockFace getDirection() {
        return direction;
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
