// Stand-in server: an online player (Paper's org.bukkit.entity.Player behaviour), printing what it is sent.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** One object per login: a rejoin creates a new one. */
final class PlayerImpl extends EntityImpl implements Player {
    private final String name;
    private final PlayerInventoryImpl inventory = new PlayerInventoryImpl(this);
    /** Without a menu open the top inventory is the player's 2x2 crafting grid. */
    private final ViewImpl ownView = new ViewImpl(this, new InventoryImpl(this, 5, Component.text("Crafting")),
            inventory);
    private final Map<BossBar, BossBar.Listener> bars = new ConcurrentHashMap<>();
    private volatile ViewImpl view = ownView;
    private volatile Block target;
    private volatile int level;
    private volatile int expInLevel;
    private volatile int totalExp;

    PlayerImpl(StandinServer server, String name, UUID id, Location at) {
        super(server, id, at);
        this.name = name;
    }

    @Override
    String kind() {
        return "player";
    }

    @Override
    String details() {
        return name;
    }

    /**
     * A rejoining player gets a new object, but keeps what the server saved of the last login:
     * inventory, held slot, experience and level.
     */
    void restore(PlayerImpl last) {
        ItemStack[] items = last.inventory.getContents();
        for (int i = 0; i < items.length; i++) inventory.setItem(i, items[i]);
        inventory.setHeldItemSlot(last.inventory.getHeldItemSlot());
        level = last.level;
        expInLevel = last.expInLevel;
        totalExp = last.totalExp;
    }

    void lookAt(Block block) {
        target = block;
    }

    Block lookedAt() {
        return target;
    }

    ViewImpl view() {
        return view;
    }

    /** On quit: the player stops seeing its boss bars. */
    void dropBars() {
        bars.forEach(BossBar::removeListener);
        bars.clear();
    }

    private void say(String text) {
        server.out().toPlayer(name, text);
    }

    // --- identity and permissions ---------------------------------------------------------

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return isValid();
    }

    @Override
    public boolean isOp() {
        return server.permissions().isOp(getUniqueId());
    }

    @Override
    public boolean hasPermission(String node) {
        return server.permissions().has(getUniqueId(), node);
    }

    // --- what the player is sent ------------------------------------------------------------

    @Override
    public void sendMessage(Component message) {
        say("chat: " + Output.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        say("actionbar: " + Output.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        say("title: " + Output.plain(title.title()) + " | " + Output.plain(title.subtitle()));
    }

    @Override
    public void playSound(Sound sound) {
        say(soundLine(sound));
    }

    @Override
    public void playSound(Sound sound, double x, double y, double z) {
        say(soundLine(sound) + String.format(Locale.ROOT, " at %.1f %.1f %.1f", x, y, z));
    }

    private static String soundLine(Sound sound) {
        return String.format(Locale.ROOT, "sound: %s (volume %.2f, pitch %.2f)", sound.name().asString(),
                sound.volume(), sound.pitch());
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bars.containsKey(bar)) return;
        // Changes reach the client as they happen, so each one is printed.
        BossBar.Listener l = new BossBar.Listener() {
            /** Name and progress often change together: one line unless the shown text differs. */
            private String last = barLine(bar);

            @Override
            public void bossBarNameChanged(BossBar b, Component oldName, Component newName) {
                changed(b);
            }

            @Override
            public void bossBarProgressChanged(BossBar b, float oldProgress, float newProgress) {
                changed(b);
            }

            private synchronized void changed(BossBar b) {
                String now = barLine(b);
                if (now.equals(last)) return;
                last = now;
                say("bossbar changed: " + now);
            }
        };
        bars.put(bar, l);
        bar.addListener(l);
        say("bossbar shown: " + barLine(bar));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener l = bars.remove(bar);
        if (l == null) return;
        bar.removeListener(l);
        say("bossbar hidden: " + Output.plain(bar.name()));
    }

    private static String barLine(BossBar b) {
        return String.format(Locale.ROOT, "%s (progress %.2f)", Output.plain(b.name()), b.progress());
    }

    // --- inventory and menus ------------------------------------------------------------------

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    PlayerInventoryImpl inventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inv) {
        if (!(inv instanceof InventoryImpl top)) throw new IllegalArgumentException("not a server inventory");
        closeInventory();
        ViewImpl opened = new ViewImpl(this, top, inventory);
        view = opened;
        server.printMenu(this, "menu opened", top);
        return opened;
    }

    @Override
    public void closeInventory() {
        ViewImpl open = view;
        if (open == ownView) return;
        // Switched back first, so a close handler that closes again finds nothing open.
        view = ownView;
        say("menu closed: " + Output.plain(open.top().title()));
        server.getPluginManager().callEvent(new InventoryCloseEvent(open));
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    // --- experience and looking ------------------------------------------------------------------

    /** Points needed to go from {@code level} to the next one, as in vanilla. */
    private static int needed(int level) {
        if (level >= 31) return 9 * level - 158;
        if (level >= 16) return 5 * level - 38;
        return 2 * level + 7;
    }

    /**
     * A negative amount here only pulls the progress within the current level down to 0, and the
     * level never drops. In vanilla, negative experience lowers the level once the progress runs
     * out.
     */
    @Override
    public synchronized void giveExp(int amount) {
        totalExp = Math.max(0, totalExp + amount);
        expInLevel += amount;
        while (expInLevel >= needed(level)) {
            expInLevel -= needed(level);
            level++;
        }
        if (expInLevel < 0) expInLevel = 0;
    }

    @Override
    public synchronized void giveExpLevels(int amount) {
        level = Math.max(0, level + amount);
    }

    @Override
    public int getTotalExperience() {
        return totalExp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    /**
     * Unlike Paper, which ray-traces from the eye and stops at the first solid block, this stub
     * returns only the block last set by lookAt. It checks nothing but the distance from a
     * standing eye height to that block's centre, so blocks in between never hide it.
     */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Block b = target;
        if (b == null || b.getWorld() != getWorld()) return null;
        Location eye = getLocation().add(0, 1.62, 0);
        Location centre = new Location(b.getWorld(), b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5);
        return eye.distanceSquared(centre) <= (double) maxDistance * maxDistance ? b : null;
    }
}
