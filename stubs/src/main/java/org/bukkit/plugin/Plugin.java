// Stand-in for Paper's org.bukkit.plugin.Plugin API (the real Paper API is not served here).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** A loaded plug-in. */
public interface Plugin {
    String getName();

    boolean isEnabled();

    PluginMeta getPluginMeta();

    void onEnable();

    void onDisable();
}
