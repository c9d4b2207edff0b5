// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta API (the real Paper API is not served here).
package io.papermc.paper.plugin.configuration;

/** What a plug-in's plugin.yml says about it. */
public interface PluginMeta {
    String getName();

    String getVersion();
}
