// Stand-in server: what the server hands a JavaPlugin when creating it (the host side of JavaPlugin).
package standin;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

/**
 * JavaPlugin has a no-arg constructor, so the server parks the context in {@link #PENDING} on the
 * creating thread and the constructor takes it from there.
 */
public final class PluginContext {
    static final ThreadLocal<PluginContext> PENDING = new ThreadLocal<>();

    private final PluginDescription meta;
    private final File dataFolder;
    private final Function<String, URL> resources;
    private final Server server;
    private final Logger logger;
    private final Map<String, PluginCommand> commands;
    private volatile boolean enabled;

    PluginContext(PluginDescription meta, File dataFolder, Function<String, URL> resources, Server server,
                  Logger logger, Map<String, PluginCommand> commands) {
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.resources = resources;
        this.server = server;
        this.logger = logger;
        this.commands = commands;
    }

    /** Called from JavaPlugin's constructor. */
    public static PluginContext take() {
        PluginContext c = PENDING.get();
        if (c == null) throw new IllegalStateException("a JavaPlugin is created by the server only");
        PENDING.remove();
        return c;
    }

    public PluginDescription meta() {
        return meta;
    }

    public File dataFolder() {
        return dataFolder;
    }

    /** A resource of the plug-in's own jar (or, for a plug-in loaded from a class loader, of that loader). */
    public URL resource(String name) {
        return resources.apply(name);
    }

    public Server server() {
        return server;
    }

    public Logger logger() {
        return logger;
    }

    /** Declared in plugin.yml: lower-case name to command. */
    public PluginCommand command(String name) {
        return commands.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    public boolean enabled() {
        return enabled;
    }

    void enabled(boolean on) {
        enabled = on;
    }
}
