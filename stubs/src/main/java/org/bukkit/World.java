// Stand-in for Paper's org.bukkit.World API (the real Paper API is not served here).
package org.bukkit;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.audience.Audience;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A world: its blocks, its entities, and an audience of the players in it. */
public interface World extends Audience {
    String getName();

    Block getBlockAt(int x, int y, int z);

    boolean isChunkLoaded(int chunkX, int chunkZ);

    /** Creates the entity, runs {@code function} on it, and only then adds it to the world. */
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    Item dropItemNaturally(Location location, ItemStack item);

    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    List<Player> getPlayers();
}
