// Stand-in for Paper's org.bukkit.event.block.BlockPistonExtendEvent API (the real Paper API is not served here).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;

/** A piston pushes blocks. */
public final class BlockPistonExtendEvent extends BlockPistonEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
        super(block, blocks, direction);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
