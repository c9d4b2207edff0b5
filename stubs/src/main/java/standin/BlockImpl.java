// Stand-in server: a block position of a world (Paper's org.bukkit.block.Block behaviour).
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** A value: two blocks at the same position of the same world are equal. The type lives in the world. */
record BlockImpl(WorldImpl world, int x, int y, int z) implements Block {
    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return new BlockImpl(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public String toString() {
        return getType().name() + " at " + x + " " + y + " " + z;
    }
}
