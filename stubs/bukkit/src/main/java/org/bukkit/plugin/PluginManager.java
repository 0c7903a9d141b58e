// Stands in for Bukkit's org.bukkit.plugin.PluginManager: plug-ins enabled/disabled and events delivered to @EventHandler methods by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private static final Logger LOG = LogManager.getLogger("Server");

    private record Handler(Class<?> type, EventHandler spec, Listener listener, Method method, Plugin plugin) {}

    private final Server server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    public void addPlugin(Plugin plugin) { plugins.add(plugin); }
    public List<Plugin> getPlugins() { return List.copyOf(plugins); }

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        LOG.info("Enabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            LOG.error("Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        LOG.info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            LOG.error("Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    /**
     * Registers even for a disabled plug-in, which Bukkit refuses with an exception.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(m.getParameterTypes()[0], spec, listener, m, plugin));
        }
        handlers.sort(Comparator.comparing(h -> h.spec.priority()));
    }

    /** Calls every handler of the event's type, LOWEST first, MONITOR last. */
    public void callEvent(Event event) {
        // No thread check: Bukkit throws when a synchronous event is called off the main thread or
        // an asynchronous one on it.
        for (Handler h : handlers) {
            // Matches by instanceof, so a handler taking PlayerEvent gets every player event;
            // Bukkit refuses a handler whose event type has no handler list.
            if (!h.type.isInstance(event)) continue;
            if (h.spec.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                LOG.error("Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
