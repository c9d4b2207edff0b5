// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender API (the real Paper API is not served here).
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
