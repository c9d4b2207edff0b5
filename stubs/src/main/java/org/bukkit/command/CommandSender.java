// Stand-in for Paper's org.bukkit.command.CommandSender API (the real Paper API is not served here).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: a player or the console. */
public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);

    boolean isOp();
}
