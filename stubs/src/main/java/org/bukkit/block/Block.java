// Stand-in for Paper's org.bukkit.block.Block API (the real Paper API is not served here).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** One block position of a world; its type is read from and written to the world. */
public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Material getType();

    void setType(Material type);

    Block getRelative(BlockFace face);

    Location getLocation();
}
