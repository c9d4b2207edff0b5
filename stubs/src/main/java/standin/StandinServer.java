// Stand-in server: loads plug-ins as Paper does and lets a user (console) or a test drive them.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The driver API: the console verbs and the tests call these public methods. The thread calling
 * {@link #tick()} is the main thread; tasks scheduled from any thread run there on their tick.
 * Every printed line goes through one sink ({@link #output()}), echoed to stdout by {@link Main}.
 */
public final class StandinServer implements Server {
    /** Where players appear: the middle of block (0, 64, 0), standing on the flat surface. */
    private static final double[] SPAWN = {0.5, WorldImpl.SURFACE, 0.5};

    private final Path runDir;
    private final Output out = new Output();
    private final Logger log;
    private final MainTasks tasks = new MainTasks(this);
    private final Schedulers.Global global = new Schedulers.Global(tasks);
    private final Schedulers.Region region = new Schedulers.Region(global);
    private final Schedulers.Async async = new Schedulers.Async(this);
    private final PluginManagerImpl plugins = new PluginManagerImpl(this);
    private final ServicesManagerImpl services = new ServicesManagerImpl();
    private final Permissions permissions = new Permissions();
    private final ConsoleSender console = new ConsoleSender(out);
    private final WorldImpl world;
    /** By lower-case name, in join order. */
    private final Map<String, PlayerImpl> online = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Lower-case label (name, alias, or plugin:name) to command. */
    private final Map<String, PluginCommand> commands = new java.util.concurrent.ConcurrentHashMap<>();
    /** The last login of each player id, whose inventory and experience a rejoin takes over. */
    private final Map<UUID, PlayerImpl> saved = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<Plugin, PluginContext> contexts = new java.util.concurrent.ConcurrentHashMap<>();
    private final VaultStandin vault;
    private volatile long waitPauseMillis = 1;
    private volatile boolean stopped;

    private StandinServer(Path runDir, boolean withVault, boolean withPapi) {
        this.runDir = runDir.toAbsolutePath().normalize();
        this.log = new PluginLogger("server", out);
        this.world = new WorldImpl(this, "world");
        this.vault = withVault ? new VaultStandin(this) : null;
        if (vault != null) plugins.add(vault);
        if (withPapi) plugins.add(new PlaceholderApiStandin());
    }

    // ===== lifecycle =========================================================================

    /**
     * Boots the server in {@code runDir}: the flat world {@code world}, and the stand-in Vault and
     * PlaceholderAPI plug-ins unless left out (both enabled before any plug-in of plugins/).
     */
    public static StandinServer start(Path runDir, boolean vault, boolean papi) {
        StandinServer s = new StandinServer(runDir, vault, papi);
        try {
            Files.createDirectories(s.runDir.resolve("plugins"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot create " + s.runDir.resolve("plugins"), e);
        }
        Bukkit.setServer(s);
        s.info("Starting stand-in server in " + s.runDir + " (world 'world'"
                + (vault ? ", Vault" : "") + (papi ? ", PlaceholderAPI" : "") + ")");
        for (Plugin p : s.plugins.all()) p.onEnable();
        return s;
    }

    /** Loads every jar in runDir/plugins/ (not yet enabled). */
    public List<Plugin> loadPluginsFolder() {
        List<Plugin> loaded = new ArrayList<>();
        List<Path> jars;
        try (Stream<Path> files = Files.list(runDir.resolve("plugins"))) {
            jars = files.filter(f -> f.toString().endsWith(".jar")).sorted().toList();
        } catch (IOException e) {
            throw new IllegalStateException("cannot list " + runDir.resolve("plugins"), e);
        }
        for (Path jar : jars) {
            try {
                loaded.add(loadJar(jar));
            } catch (RuntimeException e) {
                log(Level.SEVERE, "Could not load " + runDir.relativize(jar), e);
            }
        }
        return loaded;
    }

    /** Loads a plug-in jar from its plugin.yml, with its own class loader; not yet enabled. */
    public Plugin loadJar(Path jar) {
        URLClassLoader loader;
        try {
            loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, StandinServer.class.getClassLoader());
        } catch (IOException e) {
            throw new IllegalArgumentException("bad jar path " + jar, e);
        }
        // findResource looks in the jar only, never in the server's own class path.
        return load(loader, loader::findResource);
    }

    /**
     * Loads a plug-in whose classes and plugin.yml are reachable through {@code loader} (tests:
     * the test class path); not yet enabled.
     */
    public Plugin loadPlugin(ClassLoader loader) {
        return load(loader, loader::getResource);
    }

    private Plugin load(ClassLoader loader, Function<String, URL> resources) {
        URL yml = resources.apply("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("no plugin.yml found");
        PluginDescription meta;
        try (InputStream in = yml.openStream()) {
            meta = PluginDescription.parse(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read plugin.yml", e);
        }
        if (plugins.getPlugin(meta.name()) != null) {
            throw new IllegalStateException("a plug-in named " + meta.name() + " is already loaded");
        }
        info("Loading " + meta.name() + " v" + meta.version());
        File dataFolder = runDir.resolve("plugins").resolve(meta.name()).toFile();
        Map<String, PluginCommand> own = new java.util.concurrent.ConcurrentHashMap<>();
        PluginContext ctx = new PluginContext(meta, dataFolder, resources, this,
                new PluginLogger(meta.name(), out), own);
        JavaPlugin plugin;
        PluginContext.PENDING.set(ctx);
        try {
            Class<?> main = Class.forName(meta.main(), true, loader);
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("cannot create main class " + meta.main() + " of " + meta.name(), e);
        } finally {
            PluginContext.PENDING.remove();
        }
        for (PluginDescription.CommandDecl d : meta.commands().values()) {
            PluginCommand c = new PluginCommand(d.name(), d.aliases(), d.usage(), plugin);
            own.put(d.name().toLowerCase(Locale.ROOT), c);
            String prefix = meta.name().toLowerCase(Locale.ROOT) + ":";
            for (String label : labels(d)) {
                // An earlier plug-in keeps a plain label; the prefixed one always works.
                commands.putIfAbsent(label, c);
                commands.put(prefix + label, c);
            }
        }
        permissions.declare(meta);
        plugins.add(plugin);
        contexts.put(plugin, ctx);
        return plugin;
    }

    private static List<String> labels(PluginDescription.CommandDecl d) {
        List<String> out = new ArrayList<>();
        out.add(d.name().toLowerCase(Locale.ROOT));
        d.aliases().forEach(a -> out.add(a.toLowerCase(Locale.ROOT)));
        return out;
    }

    /** Enables every loaded plug-in that is not enabled yet, in load order. */
    public void enablePlugins() {
        for (Plugin p : plugins.all()) {
            PluginContext ctx = contexts.get(p);
            if (ctx == null || ctx.enabled()) continue;
            info("Enabling " + p.getName() + " v" + ctx.meta().version());
            ctx.enabled(true);
            try {
                p.onEnable();
            } catch (Throwable e) {
                log(Level.SEVERE, "Error occurred while enabling " + p.getName(), e);
                disable(p);
            }
        }
    }

    /** Calls onDisable, then drops the plug-in's listeners, tasks and services. */
    void disable(Plugin p) {
        if (!p.isEnabled()) return;
        info("Disabling " + p.getName());
        PluginContext ctx = contexts.get(p);
        if (ctx != null) ctx.enabled(false);
        try {
            p.onDisable();
        } catch (Throwable e) {
            log(Level.SEVERE, "Error occurred while disabling " + p.getName(), e);
        }
        plugins.unregister(p);
        tasks.cancelAll(p);
        async.cancelTasks(p);
        services.unregisterAll(p);
    }

    /**
     * As Paper does: disables the plug-ins in reverse load order while the players are still
     * online, then every player leaves (quit events reach no disabled plug-in).
     */
    public void stop() {
        if (stopped) return;
        stopped = true;
        info("Stopping the server");
        List<Plugin> all = plugins.all();
        Collections.reverse(all);
        for (Plugin p : all) disable(p);
        for (PlayerImpl p : new ArrayList<>(online.values())) quit(p.getName());
        async.shutdown();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        info("Stopped");
    }

    public boolean isStopped() {
        return stopped;
    }

    /** One tick: runs the main-thread tasks due now. The calling thread is the main thread. */
    public void tick() {
        tasks.runDue();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    public long currentTick() {
        return tasks.currentTick();
    }

    /** Ticks, with a short pause between ticks so async work can finish, until done or maxTicks. */
    public boolean runUntil(BooleanSupplier done, long maxTicks) {
        for (long i = 0; i < maxTicks; i++) {
            if (done.getAsBoolean()) return true;
            tick();
            pause(2);
        }
        return done.getAsBoolean();
    }

    /** The `wait` verb: n ticks with a pause of {@link #waitPauseMillis} after each. */
    public void waitTicks(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            tick();
            pause(waitPauseMillis);
        }
    }

    /** Main sets 50 ms so that `wait` runs at the real 20 ticks a second; tests keep 1 ms. */
    public void setWaitPauseMillis(long millis) {
        waitPauseMillis = millis;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ===== output ============================================================================

    /** Runs one console line exactly as typed; returns the lines printed meanwhile, joined with \n. */
    public String console(String line) {
        int mark = out.size();
        Console.run(this, line);
        return String.join("\n", out.since(mark));
    }

    /** Every line printed so far. */
    public List<String> output() {
        return out.all();
    }

    /** Every line a player was sent so far (all logins of that name). */
    public List<String> received(String player) {
        return out.of(player);
    }

    /** Main echoes each printed line to stdout through this. */
    public void echo(java.util.function.Consumer<String> sink) {
        out.echo(sink);
    }

    Output out() {
        return out;
    }

    MainTasks tasks() {
        return tasks;
    }

    Permissions permissions() {
        return permissions;
    }

    WorldImpl world() {
        return world;
    }

    void info(String text) {
        out.print("[server] ", text);
    }

    void log(Level level, String message, Throwable e) {
        log.log(level, message, e);
    }

    void printMenu(PlayerImpl p, String what, InventoryImpl top) {
        out.toPlayer(p.getName(), what + ": " + Output.plain(top.title()) + " (" + top.getSize() + " slots)");
        ItemStack[] items = top.getContents();
        for (int i = 0; i < items.length; i++) {
            if (!Items.empty(items[i])) out.toPlayerRaw(p.getName(), "  " + i + ": " + Items.describe(items[i]));
        }
    }

    // ===== players ===========================================================================

    /** The offline-mode id every server derives from a player name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Logs a player in: AsyncPlayerPreLoginEvent on a pool thread (waited for), then a new Player
     * object at the spawn point (with the inventory and experience of the last login, if any) and
     * PlayerJoinEvent on the calling (main) thread.
     */
    public Player join(String name) {
        if (online.containsKey(name.toLowerCase(Locale.ROOT))) {
            throw new IllegalStateException(name + " is already online");
        }
        UUID id = offlineId(name);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, id);
        try {
            async.pool().submit(() -> plugins.callEvent(pre)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while " + name + " logged in", e);
        } catch (ExecutionException e) {
            log(Level.SEVERE, "Pre-login of " + name + " failed", e.getCause());
        }
        PlayerImpl p = new PlayerImpl(this, name, id, new Location(world, SPAWN[0], SPAWN[1], SPAWN[2]));
        PlayerImpl last = saved.get(id);
        if (last != null) p.restore(last);
        world.addEntity(p);
        online.put(name.toLowerCase(Locale.ROOT), p);
        info(name + " joined the game");
        plugins.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** PlayerQuitEvent while still online, then the open menu closes and the player is retired. */
    public void quit(String name) {
        PlayerImpl p = player(name);
        plugins.callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        p.dropBars();
        online.remove(name.toLowerCase(Locale.ROOT));
        saved.put(p.getUniqueId(), p);
        world.removeEntity(p);
        p.retire();
        info(p.getName() + " left the game");
    }

    /** The online player of that name (any case); throws when nobody of that name is online. */
    public Player getOnline(String name) {
        return player(name);
    }

    PlayerImpl player(String name) {
        PlayerImpl p = online.get(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new IllegalArgumentException("no player named " + name + " is online");
        return p;
    }

    /** Online player, else the offline-mode identity of that name. */
    OfflinePlayer anyPlayer(String name) {
        PlayerImpl p = online.get(name.toLowerCase(Locale.ROOT));
        return p != null ? p : new OfflineRef(this, name, offlineId(name));
    }

    /** A player runs a command line (leading slash optional). */
    public boolean command(String name, String line) {
        PlayerImpl p = player(name);
        String cmd = line.startsWith("/") ? line.substring(1) : line;
        info(p.getName() + " issued server command: /" + cmd);
        return dispatchCommand(p, cmd);
    }

    /** Completions for a typed line as the tab key would ask for them. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String typed = line.startsWith("/") ? line.substring(1) : line;
        int space = typed.indexOf(' ');
        if (space < 0) {
            String prefix = typed.toLowerCase(Locale.ROOT);
            return commands.keySet().stream().filter(l -> !l.contains(":") && l.startsWith(prefix))
                    .sorted().toList();
        }
        PluginCommand c = commands.get(typed.substring(0, space).toLowerCase(Locale.ROOT));
        if (c == null || !c.getPlugin().isEnabled()) return List.of();
        String[] args = typed.substring(space + 1).split(" ", -1);
        List<String> result = null;
        if (c.getTabCompleter() != null) {
            result = c.getTabCompleter().onTabComplete(sender, c, typed.substring(0, space), args);
        }
        if (result != null) return result;
        // No answer: online player names matching the last argument, as the default completer does.
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    /** Puts a new stack of the material into the player's held hotbar slot. */
    public void give(String name, Material material, int amount) {
        PlayerImpl p = player(name);
        p.inventory().setItemInMainHand(new ItemStack(material, amount));
        info("Gave " + p.getName() + " " + material.name() + " x" + amount + " (held slot "
                + p.inventory().getHeldItemSlot() + ")");
    }

    /** Makes the player look at a block (what getTargetBlockExact and a plain click use). */
    public void look(String name, int x, int y, int z) {
        PlayerImpl p = player(name);
        Block b = world.getBlockAt(x, y, z);
        p.lookAt(b);
        info(p.getName() + " looks at " + b);
    }

    /**
     * Fires PlayerInteractEvent with the main hand at the block (null: the looked-at block within
     * reach, else a click into air). Returns whether a handler cancelled it; nothing else happens.
     */
    public boolean click(String name, Block block, boolean right) {
        PlayerImpl p = player(name);
        Block b = block != null ? block : p.getTargetBlockExact(5);
        Action action = b == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        PlayerInteractEvent e = new PlayerInteractEvent(p, action, b, EquipmentSlot.HAND);
        plugins.callEvent(e);
        info(p.getName() + (right ? " right" : " left") + "-clicked " + (b == null ? "air" : b.toString())
                + (e.isCancelled() ? " (cancelled)" : ""));
        return e.isCancelled();
    }

    /**
     * The entity at a block: the interaction hit box covering the block's centre, else the
     * nearest non-player entity within 1.5 blocks of it; null when there is none.
     */
    public Entity entityAt(int x, int y, int z) {
        double cx = x + 0.5, cy = y + 0.5, cz = z + 0.5;
        Location c = new Location(world, cx, cy, cz);
        Comparator<EntityImpl> near = Comparator.comparingDouble(e -> e.getLocation().distanceSquared(c));
        List<EntityImpl> all = world.entityList();
        return all.stream().filter(e -> e instanceof Entities.InteractionImpl i && i.covers(cx, cy, cz))
                .min(near)
                .or(() -> all.stream().filter(e -> !(e instanceof PlayerImpl))
                        .filter(e -> e.getLocation().distanceSquared(c) <= 1.5 * 1.5).min(near))
                .orElse(null);
    }

    /** Right-clicks the entity at the block (PlayerInteractEntityEvent, main hand). */
    public boolean clickEntity(String name, int x, int y, int z) {
        PlayerImpl p = player(name);
        Entity e = entityAt(x, y, z);
        if (e == null) {
            info("No entity at " + x + " " + y + " " + z);
            return false;
        }
        PlayerInteractEntityEvent ev = new PlayerInteractEntityEvent(p, e, EquipmentSlot.HAND);
        plugins.callEvent(ev);
        info(p.getName() + " right-clicked " + e + (ev.isCancelled() ? " (cancelled)" : ""));
        return ev.isCancelled();
    }

    /** Hits the entity at the block (EntityDamageByEntityEvent with the player as damager). */
    public boolean hitEntity(String name, int x, int y, int z) {
        PlayerImpl p = player(name);
        Entity e = entityAt(x, y, z);
        if (e == null) {
            info("No entity at " + x + " " + y + " " + z);
            return false;
        }
        EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(p, e);
        plugins.callEvent(ev);
        info(p.getName() + " hit " + e + (ev.isCancelled() ? " (cancelled)" : ""));
        return ev.isCancelled();
    }

    /**
     * Clicks a raw slot of the player's open view (menu slots first, then the player's own):
     * fires InventoryClickEvent. The stand-in moves no items itself.
     */
    public boolean clickSlot(String name, int rawSlot, ClickType type) {
        PlayerImpl p = player(name);
        ViewImpl v = p.view();
        int size = v.top().getSize() + PlayerInventoryImpl.STORAGE;
        if (rawSlot < 0 || rawSlot >= size) throw new IllegalArgumentException("slot is 0.." + (size - 1));
        InventoryClickEvent e = new InventoryClickEvent(v, rawSlot, type);
        plugins.callEvent(e);
        info(p.getName() + " clicked slot " + rawSlot + " (" + type.name() + ") in "
                + Output.plain(v.top().title()) + (e.isCancelled() ? " (cancelled)" : ""));
        return e.isCancelled();
    }

    public void closeMenu(String name) {
        PlayerImpl p = player(name);
        if (p.view().top().getHolder() == p) {
            info(p.getName() + " has no menu open");
            return;
        }
        p.closeInventory();
    }

    /** Prints the player's open menu with its items. */
    public void showMenu(String name) {
        PlayerImpl p = player(name);
        if (p.view().top().getHolder() == p) info(p.getName() + " has no menu open");
        else printMenu(p, "menu", p.view().top());
    }

    /** Prints the player's inventory (non-empty slots), held slot, level and experience. */
    public void showInventory(String name) {
        PlayerImpl p = player(name);
        PlayerInventoryImpl inv = p.inventory();
        info(p.getName() + ": held slot " + inv.getHeldItemSlot() + ", level " + p.getLevel() + ", "
                + p.getTotalExperience() + " xp total");
        ItemStack[] items = inv.getContents();
        for (int i = 0; i < items.length; i++) {
            if (Items.empty(items[i])) continue;
            String slot = i == PlayerInventoryImpl.OFF_HAND ? "off hand" : String.valueOf(i);
            out.print("  ", slot + ": " + Items.describe(items[i]));
        }
    }

    /** BlockBreakEvent by the player; when no handler cancels it the block becomes air. */
    public boolean breakBlock(String name, int x, int y, int z) {
        PlayerImpl p = player(name);
        Block b = world.getBlockAt(x, y, z);
        String before = b.toString();
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        plugins.callEvent(e);
        if (!e.isCancelled()) b.setType(Material.AIR);
        info(p.getName() + " broke " + before + (e.isCancelled() ? " (cancelled)" : ""));
        return !e.isCancelled();
    }

    /**
     * An explosion centred on the block: EntityExplodeEvent (no entity) listing the non-air blocks
     * within the radius; the blocks still listed afterwards are destroyed.
     */
    public int explode(int x, int y, int z, double radius) {
        List<Block> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    Block b = world.getBlockAt(x + dx, y + dy, z + dz);
                    if (!b.getType().isAir()) blocks.add(b);
                }
            }
        }
        int listed = blocks.size();
        Location at = new Location(world, x + 0.5, y + 0.5, z + 0.5);
        EntityExplodeEvent e = new EntityExplodeEvent(null, at, blocks);
        plugins.callEvent(e);
        int destroyed = 0;
        if (!e.isCancelled()) {
            for (Block b : e.blockList()) {
                b.setType(Material.AIR);
                destroyed++;
            }
        }
        info("Explosion at " + x + " " + y + " " + z + ": " + destroyed + " of " + listed + " blocks destroyed"
                + (e.isCancelled() ? " (cancelled)" : ""));
        return destroyed;
    }

    /**
     * A piston at the block extends towards {@code face}: BlockPistonExtendEvent with the row of
     * non-air blocks in front (at most 12; more cannot be pushed); if not cancelled they move one block.
     */
    public boolean piston(int x, int y, int z, BlockFace face) {
        Block piston = world.getBlockAt(x, y, z);
        List<Block> row = new ArrayList<>();
        Block next = piston.getRelative(face);
        while (!next.getType().isAir()) {
            if (row.size() == 12) {
                info("Piston at " + x + " " + y + " " + z + " cannot push more than 12 blocks");
                return false;
            }
            row.add(next);
            next = next.getRelative(face);
        }
        BlockPistonExtendEvent e = new BlockPistonExtendEvent(piston, new ArrayList<>(row), face);
        plugins.callEvent(e);
        if (!e.isCancelled()) {
            // From the far end, so no block overwrites one that has not moved yet.
            for (int i = row.size() - 1; i >= 0; i--) {
                Block b = row.get(i);
                b.getRelative(face).setType(b.getType());
                b.setType(Material.AIR);
            }
        }
        info("Piston at " + x + " " + y + " " + z + " pushed " + row.size() + " block(s) " + face.name()
                + (e.isCancelled() ? " (cancelled)" : ""));
        return !e.isCancelled();
    }

    public void setBlock(int x, int y, int z, Material type) {
        world.setType(x, y, z, type);
        info("Set " + world.getBlockAt(x, y, z));
    }

    /** Makes the player (online or not) an operator, holding every permission. */
    public void op(String name) {
        permissions.op(offlineId(name));
        info("Made " + name + " a server operator");
    }

    public void grant(String name, String node) {
        permissions.grant(offlineId(name), node);
        info("Granted " + name + " " + node);
    }

    /** The player's Vault balance; throws when started without Vault. */
    public BigDecimal balance(String name) {
        return requireVault().balance(offlineId(name));
    }

    public void setBalance(String name, BigDecimal amount) {
        requireVault().set(offlineId(name), amount);
    }

    String formatMoney(BigDecimal amount) {
        return requireVault().format(amount.doubleValue());
    }

    private VaultStandin.EconomyImpl requireVault() {
        if (vault == null) throw new IllegalStateException("Vault is not loaded (started with --no-vault)");
        return vault.economy();
    }

    /** Resolves %placeholders% through PlaceholderAPI for the player (online or not). */
    public String placeholders(String name, String text) {
        return PlaceholderAPI.setPlaceholders(anyPlayer(name), text);
    }

    /** Entities whose location lies within the radius of the block's centre, nearest first. */
    public List<Entity> entitiesNear(int x, int y, int z, double radius) {
        Location c = new Location(world, x + 0.5, y + 0.5, z + 0.5);
        return world.entityList().stream().filter(e -> e.getLocation().distanceSquared(c) <= radius * radius)
                .sorted(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(c)))
                .map(e -> (Entity) e).toList();
    }

    // ===== Server ============================================================================

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return global;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return region;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return async;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Entity getEntity(UUID id) {
        return world.entity(id);
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Runs a command line (no leading slash needed) as the sender: the plug-in's executor gets the
     * label and the space-separated arguments. Unknown commands print 'Unknown command' and return
     * false; an executor returning false shows the usage and returns false.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        String label = parts[0];
        PluginCommand c = commands.get(label.toLowerCase(Locale.ROOT));
        if (c == null || c.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        if (!c.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("Cannot execute command '" + label + "': "
                    + c.getPlugin().getName() + " is disabled"));
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        boolean ok;
        try {
            ok = c.getExecutor().onCommand(sender, c, label, args);
        } catch (Throwable e) {
            log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in "
                    + c.getPlugin().getName(), e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
        if (!ok && !c.getUsage().isEmpty()) {
            for (String u : c.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(Component.text(u));
        }
        return ok;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("inventory size must be a multiple of 9 from 9 to 54, was " + size);
        }
        return new InventoryImpl(owner, size, title);
    }

    /** Reaches every online player and the console. */
    @Override
    public void sendMessage(Component message) {
        for (Player p : getOnlinePlayers()) p.sendMessage(message);
        console.sendMessage(message);
    }

    @Override
    public void showTitle(Title title) {
        for (Player p : getOnlinePlayers()) p.showTitle(title);
        console.showTitle(title);
    }

    @Override
    public void sendActionBar(Component message) {
        for (Player p : getOnlinePlayers()) p.sendActionBar(message);
        console.sendActionBar(message);
    }

    @Override
    public void playSound(Sound sound) {
        for (Player p : getOnlinePlayers()) p.playSound(sound);
        console.playSound(sound);
    }
}
