// Stand-in for Paper's org.bukkit.block.data.BlockData API (the real Paper API is not served here).
package org.bukkit.block.data;

import org.bukkit.Material;

/** The state of a block; only its type is modelled. */
public interface BlockData {
    Material getMaterial();
}
