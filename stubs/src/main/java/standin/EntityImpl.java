// Stand-in server: base of every entity (Paper's org.bukkit.entity.Entity behaviour).
package standin;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

/** Valid from being added to its world until removed; its scheduler refuses work after that. */
abstract class EntityImpl implements Entity {
    final StandinServer server;
    private final UUID id;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final EntityScheduler scheduler;
    private volatile Location location;
    private volatile boolean valid;
    private volatile boolean glowing;

    EntityImpl(StandinServer server, UUID id, Location location) {
        this.server = server;
        this.id = id;
        this.location = location.clone();
        this.scheduler = new Schedulers.Entity(server.tasks(), this);
    }

    /** Short type name for listings, e.g. "text_display". */
    abstract String kind();

    /** Type-specific fields for listings. */
    abstract String details();

    void added() {
        valid = true;
    }

    /** Marks the entity gone and lets its queued tasks run their retired callbacks. */
    void retire() {
        if (!valid) return;
        valid = false;
        server.tasks().retire(this);
    }

    void teleport(Location to) {
        location = to.clone();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void remove() {
        if (!valid) return;
        ((WorldImpl) getWorld()).removeEntity(this);
        retire();
    }

    @Override
    public void setPersistent(boolean persistent) {
        // The stand-in world is never saved, so whether an entity would be is not kept.
    }

    @Override
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public String toString() {
        Location l = location;
        return String.format(java.util.Locale.ROOT, "%s %s at %.2f %.2f %.2f%s%s", kind(),
                id.toString().substring(0, 8), l.getX(), l.getY(), l.getZ(), glowing ? " glowing" : "",
                details().isEmpty() ? "" : " " + details());
    }
}
