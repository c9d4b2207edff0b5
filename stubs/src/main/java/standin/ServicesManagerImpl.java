// Stand-in server: the services registry (Paper's org.bukkit.plugin.ServicesManager behaviour).
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;

/** One provider per service; a later registration replaces an earlier one. */
final class ServicesManagerImpl implements ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        // Bukkit keeps every provider and returns the one with the highest priority; here the last
        // one registered wins.
        providers.put(service, new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }

    void unregisterAll(Plugin plugin) {
        providers.values().removeIf(p -> p.getPlugin() == plugin);
    }
}
