// Stand-in for Paper's org.bukkit.entity.BlockDisplay API (the real Paper API is not served here).
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/** A display showing a block. */
public interface BlockDisplay extends Display {
    void setBlock(BlockData block);
}
