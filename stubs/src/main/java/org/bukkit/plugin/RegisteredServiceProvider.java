// Stand-in for Paper's org.bukkit.plugin.RegisteredServiceProvider API (the real Paper API is not served here).
package org.bukkit.plugin;

/** A service provider and the plug-in that registered it. */
public final class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;

    public RegisteredServiceProvider(Class<T> service, T provider, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
