// Stand-in server: the flat world (Paper's org.bukkit.World behaviour): solid below y = 64, air above.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.sound.Sound;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Every chunk is loaded; only blocks set during the run are stored, the rest follow the flat layout. */
final class WorldImpl implements World {
    static final int SURFACE = 64;

    private final StandinServer server;
    private final String name;
    private final Map<Long, Material> changed = new ConcurrentHashMap<>();
    /** Insertion order, so listings are stable. */
    private final Map<java.util.UUID, EntityImpl> entities = java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<>());

    WorldImpl(StandinServer server, String name) {
        this.server = server;
        this.name = name;
    }

    private static long key(int x, int y, int z) {
        // 26 bits x, 12 bits y, 26 bits z: the vanilla world's range fits.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | (z & 0x3FFFFFF);
    }

    Material typeAt(int x, int y, int z) {
        Material m = changed.get(key(x, y, z));
        if (m != null) return m;
        return y < SURFACE ? Material.STONE : Material.AIR;
    }

    void setType(int x, int y, int z, Material type) {
        changed.put(key(x, y, z), type);
    }

    void addEntity(EntityImpl e) {
        entities.put(e.getUniqueId(), e);
        e.added();
    }

    void removeEntity(EntityImpl e) {
        entities.remove(e.getUniqueId());
    }

    EntityImpl entity(java.util.UUID id) {
        return entities.get(id);
    }

    List<EntityImpl> entityList() {
        synchronized (entities) {
            return new ArrayList<>(entities.values());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new BlockImpl(this, x, y, z);
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        T e = Entities.create(server, location, clazz);
        // The consumer configures the entity before anything else can see it.
        if (function != null) function.accept(e);
        addEntity((EntityImpl) e);
        return e;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        return spawn(location, clazz, null);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Entities.ItemImpl drop = new Entities.ItemImpl(server, java.util.UUID.randomUUID(), location, item);
        addEntity(drop);
        server.out().print("[world] ", String.format(java.util.Locale.ROOT, "dropped %s at %.1f %.1f %.1f",
                Items.describe(item), location.getX(), location.getY(), location.getZ()));
        return drop;
    }

    /** Particles are only drawn by clients; the stand-in prints one line per burst so a run shows them. */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        server.out().print("[world] ", String.format(java.util.Locale.ROOT, "particle %s x%d at %.1f %.1f %.1f",
                particle.name(), count, location.getX(), location.getY(), location.getZ()));
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (EntityImpl e : entityList()) if (e instanceof PlayerImpl p) out.add(p);
        return out;
    }

    /** A sound at a position is heard by the players in this world. */
    @Override
    public void playSound(Sound sound, double x, double y, double z) {
        for (Player p : getPlayers()) p.playSound(sound, x, y, z);
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
