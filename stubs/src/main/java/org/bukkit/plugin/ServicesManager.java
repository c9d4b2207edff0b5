// Stand-in for Paper's org.bukkit.plugin.ServicesManager API (the real Paper API is not served here).
package org.bukkit.plugin;

/** Where plug-ins publish service providers (Vault's Economy and Permission) for others to find. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin);

    /** The provider registered for the service, or null when there is none. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
