/*
 * Bukkit event reporting the result of a crate opening. It carries the player, the crate id, the
 * reward and rarity ids, and whether the pity guarantee chose the reward. It does not implement
 * Cancellable, so listeners can only observe the result. getHandlers and the static getHandlerList
 * return the same shared HANDLERS list that Bukkit uses for dispatch.
 */
package link.systemlukas.fortuna.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Carries the reward a crate opening rolled. Informational.
 */
public final class CrateRewardEvent extends Event {

    /**
     * Shared by every instance, as Bukkit's per-event handler lookup requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String crateId;
    private final String rewardId;
    private final String rarityId;
    /**
     * Set only through the constructor and never changed afterwards.
     */
    private final boolean pity;

    public CrateRewardEvent(Player player, String crateId, String rewardId, String rarityId, boolean pity) {
        this.player = player;
        this.crateId = crateId;
        this.rewardId = rewardId;
        this.rarityId = rarityId;
        this.pity = pity;
    }

    public Player getPlayer() {
        return player;
    }

    public String getCrateId() {
        return crateId;
    }

    public String getRewardId() {
        return rewardId;
    }

    public String getRarityId() {
        return rarityId;
    }

    /** Whether the pity guarantee forced this reward. */
    public boolean isPity() {
        return pity;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
