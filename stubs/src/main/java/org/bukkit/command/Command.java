// Stand-in for Paper's org.bukkit.command.Command API (the real Paper API is not served here).
package org.bukkit.command;

import java.util.List;

/** A named command with aliases, as declared in plugin.yml. */
public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage;

    protected Command(String name, List<String> aliases, String usage) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }
}
