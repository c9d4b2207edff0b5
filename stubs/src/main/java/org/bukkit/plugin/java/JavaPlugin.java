// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin API (the real Paper API is not served here).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import standin.PluginContext;

/** Base of a plug-in's main class; the server creates it from plugin.yml's {@code main}. */
public abstract class JavaPlugin implements Plugin {
    private final PluginContext context;
    private volatile FileConfiguration config;

    protected JavaPlugin() {
        this.context = PluginContext.take();
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return context.meta().getName();
    }

    @Override
    public final boolean isEnabled() {
        return context.enabled();
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return context.meta();
    }

    /** plugins/&lt;name&gt;/ */
    public final File getDataFolder() {
        return context.dataFolder();
    }

    public final Server getServer() {
        return context.server();
    }

    public final Logger getLogger() {
        return context.logger();
    }

    /** Null unless plugin.yml declares the command. */
    public final PluginCommand getCommand(String name) {
        return context.command(name);
    }

    /** A file bundled in the plug-in's jar, or null when there is none. */
    public final InputStream getResource(String filename) {
        URL url = context.resource(filename);
        if (url == null) return null;
        try {
            URLConnection c = url.openConnection();
            // A jar replaced while the server runs must not be read from a stale cache.
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a bundled file into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File out = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (out.exists() && !replace) {
                getLogger().warning("Could not save " + out.getName() + " to " + out
                        + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.toPath().getParent());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    /** Writes the bundled config.yml unless the data folder already has one. */
    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) saveResource("config.yml", false);
    }

    /** The data folder's config.yml, with the bundled config.yml as defaults; loaded on first use. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (Reader r = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(r));
            } catch (IOException e) {
                getLogger().warning("Could not read the bundled config.yml: " + e);
            }
        }
        config = loaded;
    }

    @Override
    public String toString() {
        return getName() + " v" + context.meta().getVersion();
    }
}
