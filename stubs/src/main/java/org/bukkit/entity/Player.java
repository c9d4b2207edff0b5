// Stand-in for Paper's org.bukkit.entity.Player API (the real Paper API is not served here).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

/** An online player; an audience through CommandSender. One object per login. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void giveExp(int amount);

    void giveExpLevels(int amount);

    int getTotalExperience();

    int getLevel();

    /** The block looked at when it is within {@code maxDistance} blocks, else null. */
    Block getTargetBlockExact(int maxDistance);
}
