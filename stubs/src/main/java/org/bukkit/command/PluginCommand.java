// Stand-in for Paper's org.bukkit.command.PluginCommand API (the real Paper API is not served here).
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command declared by a plug-in; the plug-in binds its executor and tab completer to it. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private volatile CommandExecutor executor;
    private volatile TabCompleter tabCompleter;

    public PluginCommand(String name, List<String> aliases, String usage, Plugin owner) {
        super(name, aliases, usage);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.tabCompleter = completer;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }
}
