// Stand-in for Paper's org.bukkit.event.block.BlockPistonEvent API (the real Paper API is not served here).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** What a piston pushing or pulling has in common: the piston, the moved blocks and the direction. */
public abstract class BlockPistonEvent extends Event implements Cancellable {

    private final Block block;
    private final List<Block> blocks;
    private final BlockFace direction;
    private boolean cancelled;

    protected BlockPistonEvent(Block block, List<Block> blocks, BlockFace direction) {
        this.block = block;
        this.blocks = blocks;
        this.direction = direction;
    }

    public List<Block> getBlocks() {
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
}
