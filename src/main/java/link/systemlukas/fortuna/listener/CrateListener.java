/*
 * Routes player clicks on crate blocks and on crate hitbox entities into one private click method,
 * which either opens the crate or shows its preview. Protection handlers cancel or filter block
 * events that touch a crate block. Load handlers hand chunk and world loads to the displays. The
 * block handlers find a crate through displays.at, and the entity handlers find one through
 * placementOf and byId.
 */
package link.systemlukas.fortuna.listener;

import java.util.function.Supplier;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.crate.CrateDisplays;
import link.systemlukas.fortuna.crate.CrateRegistry;
import link.systemlukas.fortuna.crate.CrateService;
import link.systemlukas.fortuna.crate.PlayerCache;
import link.systemlukas.fortuna.gui.PreviewMenu;
import link.systemlukas.fortuna.storage.LocationStore;
import link.systemlukas.fortuna.util.Messages;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * <p><b>Interaction contract.</b> Right-clicking a crate opens it, left-clicking it
 * shows the preview, both on the block and on its hitbox entity.</p>
 *
 * <p><b>Protection:</b> crate blocks cannot be broken by players, blown up by
 * explosions, moved by pistons or changed by entities. When a chunk or world
 * loads, the crate displays in it are refreshed.</p>
 */
public final class CrateListener implements Listener {

    /**
     * Resolved through get() on every click and protected break, not held as one Runtime, so each
     * message comes from whatever the supplier returns at that moment.
     */
    private final Supplier<Runtime> runtime;
    private final CrateRegistry registry;
    private final CrateDisplays displays;
    private final CrateService service;
    private final PlayerCache cache;

    public CrateListener(Supplier<Runtime> runtime, CrateRegistry registry, CrateDisplays displays,
                         CrateService service, PlayerCache cache) {
        this.runtime = runtime;
        this.registry = registry;
        this.displays = displays;
        this.service = service;
        this.cache = cache;
    }

    // --- interaction -------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        // Bukkit fires this event once per hand, so keeping only the main hand handles each click
        // once; a click in the air has no clicked block.
        if (e.getHand() != EquipmentSlot.HAND || e.getClickedBlock() == null) return;
        var p = displays.at(e.getClickedBlock());
        if (p == null) return;
        var action = e.getAction();
        // Physical and air actions on a crate block pass through without being cancelled; only the
        // two block clicks are taken over.
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.LEFT_CLICK_BLOCK) return;
        // Cancelling stops the vanilla outcome of the click, such as using the block or starting
        // to break it, before the crate logic runs.
        e.setCancelled(true);
        click(e.getPlayer(), p, action == Action.RIGHT_CLICK_BLOCK);
    }

    /** Right-clicking a crate's hitbox entity opens the crate. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        if (e.getHand() != EquipmentSlot.HAND) return;
        // A negative id means the entity belongs to no placement; byId may still give null, which
        // also leaves the event untouched.
        long id = displays.placementOf(e.getRightClicked());
        var p = id < 0 ? null : displays.byId(id);
        if (p != null) {
            e.setCancelled(true);
            click(e.getPlayer(), p, true);
        }
    }

    /** Hitting a crate's hitbox entity shows the preview instead of damaging it. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onAttack(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player player)) return;
        // Only Interaction hitboxes are handled here, so other entities of a placement take damage
        // as usual.
        if (!(e.getEntity() instanceof Interaction)) return;
        long id = displays.placementOf(e.getEntity());
        var p = id < 0 ? null : displays.byId(id);
        if (p == null) return;
        e.setCancelled(true);
        click(player, p, false);
    }

    /**
     * Resolves the placement's crate by name first, so a crate missing from the registry gets an
     * error message with the crate placeholder instead of an open or a preview.
     */
    private void click(Player player, LocationStore.Placement placement, boolean open) {
        Runtime rt = runtime.get();
        Crate crate = registry.get(placement.crate());
        if (crate == null) {
            player.sendMessage(rt.messages().chat("error.crate-missing", Messages.text("crate", placement.crate())));
            return;
        }
        // The location is derived from the placement and goes to tryOpen; the preview branch does
        // not use it.
        var loc = displays.location(placement);
        if (open) {
            service.tryOpen(player, crate, loc);
        } else if (player.hasPermission("fortuna.preview")) {
            new PreviewMenu(runtime, cache, crate, player).open(player);
        }
    }

    // --- protection --------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // ignoreCancelled means a break already cancelled by another plugin gets no protection
        // message.
        if (displays.at(e.getBlock()) != null) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(runtime.get().messages().chat("crate.protected"));
        }
    }

    /**
     * Removing crate blocks from the list lets the explosion destroy every other block while the
     * crate stays.
     */
    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        e.blockList().removeIf(b -> displays.at(b) != null);
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(BlockExplodeEvent e) {
        e.blockList().removeIf(b -> displays.at(b) != null);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPiston(BlockPistonExtendEvent e) {
        // If any block the piston would move is a crate block, the whole move is cancelled, not
        // only that block.
        if (e.getBlocks().stream().anyMatch(b -> displays.at(b) != null)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPiston(BlockPistonRetractEvent e) {
        if (e.getBlocks().stream().anyMatch(b -> displays.at(b) != null)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onChange(EntityChangeBlockEvent e) {
        // Covers entities that turn a block into another one, such as falling blocks or mobs
        // picking up blocks.
        if (displays.at(e.getBlock()) != null) e.setCancelled(true);
    }

    // --- loading -----------------------------------------------------------

    @EventHandler
    public void onChunk(ChunkLoadEvent e) {
        // Only the placements in the loaded chunk, given by its chunk coordinates, are refreshed.
        displays.refreshChunk(e.getWorld(), e.getChunk().getX(), e.getChunk().getZ());
    }

    @EventHandler
    public void onWorld(WorldLoadEvent e) {
        // Any world load refreshes every display, not only those in the world that loaded.
        displays.refreshAll();
    }
}
