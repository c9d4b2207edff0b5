// Stand-in for Paper's org.bukkit.command.CommandExecutor API (the real Paper API is not served here).
package org.bukkit.command;

/** Runs a command; false makes the server show the command's usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
