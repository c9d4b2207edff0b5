/*
 * Bukkit event raised when a player opens a crate. It carries the player, the crate id and whether
 * a physical key item is used. Listeners can stop the opening with setCancelled, and cancelled
 * starts false. getHandlers and the static getHandlerList return the same HANDLERS list, which is
 * the pair Bukkit needs to register and dispatch listeners for this event type.
 */
package link.systemlukas.fortuna.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player opens a crate. Cancellable.
 */
public final class CrateOpenEvent extends Event implements Cancellable {

    /**
     * One list shared by every instance, so all listeners for this event type are held in one
     * place.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String crateId;
    private final boolean physicalKey;
    /**
     * The only mutable field; the others are fixed when the event is constructed.
     */
    private boolean cancelled;

    public CrateOpenEvent(Player player, String crateId, boolean physicalKey) {
        this.player = player;
        this.crateId = crateId;
        this.physicalKey = physicalKey;
    }

    public Player getPlayer() {
        return player;
    }

    public String getCrateId() {
        return crateId;
    }

    /** Whether the opening uses a physical key item. */
    public boolean isPhysicalKey() {
        return physicalKey;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static lookup that Bukkit uses to find listeners for this event type.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
