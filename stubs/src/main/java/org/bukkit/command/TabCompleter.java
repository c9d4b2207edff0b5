// Stand-in for Paper's org.bukkit.command.TabCompleter API (the real Paper API is not served here).
package org.bukkit.command;

import java.util.List;

/** Suggests completions for the last argument of a typed command line. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
