// Stand-in server: plug-in registry and event dispatch (Paper's org.bukkit.plugin.PluginManager behaviour).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class PluginManagerImpl implements PluginManager {
    private final StandinServer server;
    /** By name, in load order. */
    private final Map<String, Plugin> plugins = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventHandler annotation) {
    }

    PluginManagerImpl(StandinServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    List<Plugin> all() {
        synchronized (plugins) {
            return new ArrayList<>(plugins.values());
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }

    /**
     * Unlike Bukkit, this does not throw when the plug-in is not enabled yet. It also scans the
     * declared methods of every superclass, while Bukkit takes only public methods plus those
     * declared by the listener's own class.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Declared methods of the class and its superclasses, so private handlers count too.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler a = m.getAnnotation(EventHandler.class);
                if (a == null || m.isBridge() || m.isSynthetic()) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    server.log(Level.SEVERE, plugin.getName() + " registered an invalid @EventHandler: " + m, null);
                    continue;
                }
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], a));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        // Any handler whose parameter type accepts the event runs. Bukkit instead dispatches
        // through the HandlerList of the event's class, so a handler for a supertype that has its
        // own list misses subclass events.
        for (Handler h : handlers) if (h.type.isInstance(event)) matching.add(h);
        // Stable sort: within one priority, handlers run in registration order.
        matching.sort(Comparator.comparingInt(h -> h.annotation.priority().ordinal()));
        for (Handler h : matching) {
            if (!h.plugin.isEnabled()) continue;
            if (h.annotation.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getName(), e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        server.disable(plugin);
    }

    void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }
}
