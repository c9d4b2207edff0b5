/*
 * Keeps the in-memory set of crate placements and builds, animates and tears down the entities
 * that show each one. Placements are indexed by id, and three further maps keyed by the same id
 * hold the spawned entity UUIDs, the spin task and the ambient particle tasks, so despawn can
 * clear all of them together. refresh queues work at the placement's location, skips unloaded
 * chunks and rebuilds the whole set only when a tracked entity is gone. spawn places an
 * Interaction, a TextDisplay hologram and one display per model part, tags each with the placement
 * id, and starts the animation and particle tasks. placementOf reads that tag back, and a separate
 * string-keyed set gives callers a per-block wheel lock.
 */
package link.systemlukas.fortuna.crate;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.storage.LocationStore;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Particles;
import link.systemlukas.fortuna.util.Sched;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders every placed crate in the world: an invisible hit {@link Interaction}, a hologram, and
 * the crate model made of display entities. Entities are rebuilt per chunk from the placement
 * store, so nothing survives a restart on its own.
 */
public final class CrateDisplays {

    private final JavaPlugin plugin;
    private final Sched sched;
    /**
     * Read with get() at every spawn, so each rebuild uses the messages current at that moment.
     */
    private final Supplier<link.systemlukas.fortuna.Runtime> runtime;
    private final CrateRegistry registry;
    /**
     * Every spawned entity carries the placement id as a LONG under this key; placementOf reads it
     * back.
     */
    private final NamespacedKey placementKey;

    /**
     * Which crates exist; the queued refresh task checks its id is still here before spawning
     * anything.
     */
    private final Map<Long, LocationStore.Placement> placements = new ConcurrentHashMap<>();
    /** placement id -> every display entity we own (hit entity first). */
    private final Map<Long, List<UUID>> entities = new ConcurrentHashMap<>();
    /** placement id -> task driving the spin animation. */
    private final Map<Long, ScheduledTask> spinners = new ConcurrentHashMap<>();
    /**
     * placement id -> one repeating particle task per configured ambient entry; no entry when the
     * crate has none.
     */
    private final Map<Long, List<ScheduledTask>> ambients = new ConcurrentHashMap<>();

    public CrateDisplays(JavaPlugin plugin, Sched sched, Supplier<link.systemlukas.fortuna.Runtime> runtime,
            CrateRegistry registry) {
        this.plugin = plugin;
        this.sched = sched;
        this.runtime = runtime;
        this.registry = registry;
        this.placementKey = new NamespacedKey(plugin, "placement");
    }

    /**
     * Clears only the placement map; entities and tasks already spawned stay tracked until
     * despawned or refreshed.
     */
    public void load(List<LocationStore.Placement> all) {
        placements.clear();
        all.forEach(p -> placements.put(p.id(), p));
    }

    /**
     * Only records the placement; nothing appears until refresh is called for it.
     */
    public LocationStore.Placement add(LocationStore.Placement p) {
        placements.put(p.id(), p);
        return p;
    }

    public void remove(long id) {
        // Dropping the placement before despawning makes any refresh already queued for this id
        // return without spawning.
        placements.remove(id);
        despawn(id);
    }

    public LocationStore.Placement at(Block block) {
        return at(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * Linear scan over every placement, null when none matches the block.
     */
    public LocationStore.Placement at(String world, int x, int y, int z) {
        for (LocationStore.Placement p : placements.values())
            if (p.x() == x && p.y() == y && p.z() == z && p.world().equals(world))
                return p;
        return null;
    }

    public LocationStore.Placement byId(long id) {
        return placements.get(id);
    }

    public int size() {
        return placements.size();
    }

    public Iterable<LocationStore.Placement> all() {
        return placements.values();
    }

    public Location location(LocationStore.Placement p) {
        org.bukkit.World w = Bukkit.getWorld(p.world());
        // Null when the world is not loaded, which makes refresh return without queuing anything.
        return w == null ? null : new Location(w, p.x(), p.y(), p.z());
    }

    /** Placement id on one of our display entities; -1 when the entity is not ours. */
    public long placementOf(Entity entity) {
        Long id = entity.getPersistentDataContainer().get(placementKey, PersistentDataType.LONG);
        // -1 for entities without the tag, such as anything this class did not spawn.
        return id == null ? -1 : id;
    }

    // Wheel locks, keyed by crate block.
    private final Set<String> wheelLocks = ConcurrentHashMap.newKeySet();

    /** False when a wheel is already spinning at this block. */
    public boolean lockWheel(Location crate) {
        // Set.add on the concurrent set is atomic, so only one caller gets true; the block stays
        // locked until unlockWheel is called with a location in the same block.
        return wheelLocks.add(key(crate));
    }

    public void unlockWheel(Location crate) {
        wheelLocks.remove(key(crate));
    }

    private static String key(Location l) {
        // Uses block coordinates, so any location inside the block maps to one key, e.g. world "w"
        // at 10.7, 64, -2.3 gives "w:10:64:-3".
        return l.getWorld().getName() + ":" + l.getBlockX() + ":" + l.getBlockY() + ":" + l.getBlockZ();
    }

    public void refreshAll() {
        for (LocationStore.Placement p : placements.values())
            refresh(p);
    }

    public void refresh(LocationStore.Placement p) {
        Location loc = location(p);
        if (loc == null) return;
        sched.at(loc, () -> {
            // A placement removed after this task was queued gets nothing spawned back.
            if (!placements.containsKey(p.id())) return;
            // Chunk coordinates are block coordinates shifted right by 4, e.g. x = 35 gives chunk
            // 2 and x = -1 gives chunk -1; a placement in an unloaded chunk is left for a later
            // refreshChunk.
            if (!loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) return;
            List<UUID> existing = entities.get(p.id());
            // If every tracked entity still exists, nothing is done; an empty or absent list falls
            // through to a rebuild.
            if (existing != null && !existing.isEmpty() && existing.stream().allMatch(id -> {
                Entity e = Bukkit.getEntity(id);
                return e != null && e.isValid();
            })) return;
            // When even one entity is gone, the survivors are removed and the whole set is spawned
            // again, so a crate never ends up half-built.
            if (existing != null) existing.forEach(id -> {
                Entity e = Bukkit.getEntity(id);
                if (e != null) e.remove();
            });
            spawn(p, loc);
        });
    }

    public void refreshChunk(org.bukkit.World world, int cx, int cz) {
        // Same shift as above, so this matches exactly the placements whose blocks lie in chunk
        // (cx, cz).
        for (LocationStore.Placement p : placements.values())
            if (p.world().equals(world.getName()) && p.x() >> 4 == cx && p.z() >> 4 == cz)
                refresh(p);
    }

    private void spawn(LocationStore.Placement p, Location block) {
        Crate crate = registry.get(p.crate());
        // An unknown crate id spawns nothing and leaves the entities map untouched.
        if (crate == null) return;
        link.systemlukas.fortuna.Runtime rt = runtime.get();
        org.bukkit.World world = block.getWorld();
        // Centered on the block horizontally but kept at its bottom face.
        Location center = block.clone().add(0.5, 0, 0.5);
        List<UUID> spawned = new ArrayList<>();

        // Hit box covering the crate block.
        Interaction hit = world.spawn(center.clone().add(0, 0, 0), Interaction.class, e -> {
            // Non-persistent entities are not saved with the chunk; refresh rebuilds them from the
            // placements.
            e.setPersistent(false);
            e.setInteractionWidth(1.1f);
            e.setInteractionHeight(1.6f);
            e.setResponsive(true);
            e.getPersistentDataContainer().set(placementKey, PersistentDataType.LONG, p.id());
        });
        spawned.add(hit.getUniqueId());

        // The default list is copied because the tagline may be inserted into it; a configured
        // hologram is never changed.
        List<String> lines = crate.hologram().isEmpty()
                ? new ArrayList<>(rt.messages().rawList("hologram.default")) : crate.hologram();
        if (crate.hologram().isEmpty() && crate.look().tagline() != null && !lines.isEmpty())
            lines.add(1, crate.look().tagline());
        TagResolver crateName = Messages.component("crate", Messages.parse(crate.name()));
        Component text = Component.empty();
        // Lines are joined with newlines between them, none after the last.
        for (int i = 0; i < lines.size(); i++) {
            text = text.append(Messages.parse(lines.get(i), crateName));
            if (i < lines.size() - 1) text = text.appendNewline();
        }

        // Hologram sits above tall models; lines beyond the third lift it further.
        Component finalText = text;
        // Any model part with y above 1 adds 0.7, once however many such parts there are.
        double holoHeight = 1.25 + crate.model().stream().mapToDouble(m -> m.y() > 1 ? 0.7 : 0).max().orElse(0);
        double lineLift = Math.max(0, lines.size() - 3) * 0.156;
        // Example: five lines and a part at y = 1.5 give lift 2 × 0.156 = 0.312 and height 1.95,
        // so the text sits 1.15 + 1.95 + 0.312 = 3.412 above the block bottom.
        TextDisplay holo = world.spawn(center.clone().add(0, 1.15 + holoHeight + lineLift, 0), TextDisplay.class, e -> {
            e.setPersistent(false);
            e.text(finalText);
            e.setBillboard(Display.Billboard.CENTER);
            // The first argument of fromARGB is alpha, so the fallback background is partly
            // transparent.
            e.setBackgroundColor(crate.look().hologramBackground() != null
                    ? Color.fromARGB(crate.look().hologramBackground())
                    : Color.fromARGB(0x8C, 12, 10, 24));
            e.setShadowed(true);
            e.setViewRange(0.5f);
            e.setBrightness(new Display.Brightness(15, 15));
            // Scales the whole text up by 1.25.
            e.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                    new Vector3f(1.25f), new AxisAngle4f()));
            e.getPersistentDataContainer().set(placementKey, PersistentDataType.LONG, p.id());
        });
        spawned.add(holo.getUniqueId());

        // Model pieces. Spinning ones are kept in a parallel list so the animation can drive them.
        List<Display> spinning = new ArrayList<>();
        // Parallel to spinning: index i in both lists refers to the same part, and i also sets its
        // bob phase.
        List<Crate.ModelPart> spinningParts = new ArrayList<>();
        for (Crate.ModelPart part : crate.model()) {
            Location at = center.clone().add(part.x(), part.y(), part.z());
            Transformation start = new Transformation(new Vector3f(), new AxisAngle4f(),
                    new Vector3f(part.scale()), new AxisAngle4f());
            // Unknown material names fall back to STONE below.
            Material material = Material.matchMaterial(part.material());
            Display d = part.block()
                    ? world.spawn(at, BlockDisplay.class, e -> {
                e.setPersistent(false);
                e.setBlock((material == null ? Material.STONE : material).createBlockData());
                e.setViewRange(0.6f);
                e.setBrightness(new Display.Brightness(15, 15));
                e.setTransformation(new Transformation(
                        new Vector3f(-part.scale() / 2, -part.scale() / 2, -part.scale() / 2),
                        new AxisAngle4f(), new Vector3f(part.scale()), new AxisAngle4f()));
            })
                    : world.spawn(at, ItemDisplay.class, e -> {
                e.setPersistent(false);
                e.setItemStack(new ItemStack(material == null ? Material.STONE : material));
                e.setViewRange(0.6f);
                e.setBrightness(new Display.Brightness(15, 15));
                // Item displays get the plain scaled transform with no offset.
                e.setTransformation(start);
            });
            d.getPersistentDataContainer().set(placementKey, PersistentDataType.LONG, p.id());
            spawned.add(d.getUniqueId());
            // Parts that only bob are animated too, with no rotation.
            if (part.spin() || part.bob() > 0) {
                spinning.add(d);
                spinningParts.add(part);
            }
        }

        // Replaces any earlier list for this id; refresh has already removed those entities.
        entities.put(p.id(), spawned);
        if (!spinning.isEmpty()) startSpinner(p.id(), block, spinning, spinningParts);
        // Called even when the crate has no ambient entries so that old tasks for this id are
        // cancelled.
        startAmbient(p.id(), block, crate);
    }

    /** Animates spinning and bobbing model parts until none of them is valid any more. */
    private void startSpinner(long id, Location block, List<Display> parts, List<Crate.ModelPart> specs) {
        // A rebuild starts a new spinner, so the old one is cancelled first instead of driving
        // dead entities.
        ScheduledTask old = spinners.remove(id);
        if (old != null) old.cancel();
        // One-element array so the repeating lambda can advance the counter.
        int[] step = {0};
        // Repeats every 10, matching the interpolation duration set below, so each pose blends
        // into the next.
        ScheduledTask task = sched.atRepeat(block, 10, t -> {
            step[0]++;
            boolean alive = false;
            for (int i = 0; i < parts.size(); i++) {
                Display d = parts.get(i);
                if (!d.isValid()) continue;
                alive = true;
                Crate.ModelPart spec = specs.get(i);
                // Quarter turn per step, scaled by speed; negative reverses.
                float angle = spec.spin() ? (float) (step[0] * Math.PI / 2 * spec.speed()) : 0;
                Quaternionf rot = new Quaternionf().rotateY(angle);
                // Block displays are anchored at a corner: rotate the centering offset and negate it
                // so the block turns around its middle.
                Vector3f translation = new Vector3f();
                if (spec.block())
                    translation = new Vector3f(spec.scale() / 2).rotate(rot).negate();
                if (spec.bob() > 0)
                    translation.y += (float) Math.sin(step[0] * Math.PI / 3 + i) * spec.bob();
                d.setTransformation(new Transformation(translation, rot,
                        new Vector3f(spec.scale()), new Quaternionf()));
                d.setInterpolationDuration(10);
                d.setInterpolationDelay(0);
            }
            // Stops only once every animated part is invalid; its entry in spinners stays until
            // despawn or the next start replaces it.
            if (!alive) t.cancel();
        });
        spinners.put(id, task);
    }

    private void startAmbient(long id, Location block, Crate crate) {
        // Tasks from an earlier spawn of this id are cancelled before new ones are added.
        List<ScheduledTask> old = ambients.remove(id);
        if (old != null) old.forEach(ScheduledTask::cancel);
        List<ScheduledTask> tasks = new ArrayList<>();
        for (Crate.Ambient a : crate.look().ambient()) {
            // Particles appear above the block center at the configured height.
            Location at = block.clone().add(0.5, a.height(), 0.5);
            tasks.add(sched.atRepeat(block, a.every(), t -> {
                // Once despawn has dropped this id's entities, a task that is still running
                // cancels itself.
                if (!entities.containsKey(id)) {
                    t.cancel();
                    return;
                }
                Particles.spawn(at, a.particle(), a.count(), a.spread());
            }));
        }
        if (!tasks.isEmpty()) ambients.put(id, tasks);
    }

    /**
     * Tasks are cancelled before entities are removed so no animation or particle step runs
     * against a crate being cleared.
     */
    private void despawn(long id) {
        ScheduledTask spin = spinners.remove(id);
        if (spin != null) spin.cancel();
        List<ScheduledTask> amb = ambients.remove(id);
        if (amb != null) amb.forEach(ScheduledTask::cancel);
        List<UUID> ids = entities.remove(id);
        if (ids == null) return;
        for (UUID uuid : ids) {
            Entity e = Bukkit.getEntity(uuid);
            // Removal is handed to sched.entity for each entity rather than done inline.
            if (e != null) sched.entity(e, e::remove, null);
        }
    }

    public void respawnAll() {
        // Keys are copied because despawn removes entries from the map being iterated.
        for (Long id : List.copyOf(entities.keySet())) despawn(id);
        // Since despawn already dropped the entity lists, each refresh then finds nothing tracked
        // and spawns a fresh set.
        sched.globalLater(2, this::refreshAll);
    }

    public void shutdown() {
        // Tasks are cancelled before the entities go away, and every map is cleared so a later
        // refresh starts empty.
        spinners.values().forEach(ScheduledTask::cancel);
        spinners.clear();
        ambients.values().forEach(l -> l.forEach(ScheduledTask::cancel));
        ambients.clear();
        // Display entities are non-persistent, but remove them explicitly.
        for (List<UUID> ids : entities.values())
            for (UUID id : ids) {
                Entity e = Bukkit.getEntity(id);
                // Unlike despawn, entities are removed directly here.
                if (e != null) e.remove();
            }
        entities.clear();
    }
}
