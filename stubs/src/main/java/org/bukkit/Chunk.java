// Stand-in for Paper's org.bukkit.Chunk API (the real Paper API is not served here).
package org.bukkit;

/** A 16x16 column of a world, named by its chunk coordinates (block coordinate >> 4). */
public interface Chunk {
    int getX();

    int getZ();

    World getWorld();
}
