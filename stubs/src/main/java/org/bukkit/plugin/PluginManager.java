/*
 * Stand-in for the Bukkit plugin manager (not the real server): loads a plugin from its class
 * loader and plugin.yml, enables and disables it, and calls the @EventHandler methods of the
 * registered listeners in priority order.
 */
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Loads plugins keyed by lowercased name, and calls annotated listener methods held in one list
 * sorted by priority ordinal.
 */
public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, int priority) {}

    private final Server server;
    /** Lowercased name to plugin. */
    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads the plugin whose plugin.yml and main class this loader holds, with its commands. */
    public Plugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml");
            }
            description = PluginDescriptionFile.read(in);
        }
        Plugin plugin = (Plugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        add(plugin, description, loader);
        description.commands().forEach((name, aliases) -> server.register(new PluginCommand(name, aliases, plugin)));
        return plugin;
    }

    /** Lists a plugin as installed. */
    public void add(Plugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        plugin.init(server, description, loader);
        plugins.put(description.getName().toLowerCase(Locale.ROOT), plugin);
    }

    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }

    public Plugin[] getPlugins() {
        synchronized (plugins) {
            return plugins.values().toArray(new Plugin[0]);
        }
    }

    /** What plugin.yml grants by default: true, false, op or not op; undeclared permissions need op. */
    public boolean permissionDefault(String permission, boolean op) {
        for (Plugin plugin : plugins.values()) {
            String value = plugin.getDescription().permissions().get(permission.toLowerCase(Locale.ROOT));
            if (value != null) {
                return switch (value.toLowerCase(Locale.ROOT)) {
                    case "true" -> true;
                    case "false" -> false;
                    // Only the exact text "not op" grants non-ops here; Bukkit also reads "notop"
                    // and "!op", which give op in this stub.
                    case "not op" -> !op;
                    default -> op;
                };
            }
        }
        return op;
    }

    public void enablePlugin(Plugin plugin) {
        server.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError error) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), error);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            server.getLogger().info("Disabling " + plugin.getName());
            plugin.setEnabled(false);
            // Services the plugin registered stay in place, unlike Bukkit, which also unregisters
            // them on disable.
            handlers.removeIf(handler -> handler.plugin() == plugin);
            server.getScheduler().cancelTasks(plugin);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // There is no check that the plugin is enabled, unlike Bukkit, which throws for a
            // disabled one; non-public handler methods are also skipped here.
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, handler.priority().ordinal()));
            }
        }
        handlers.sort(Comparator.comparingInt(Handler::priority));
    }

    /** Hands the event to every listener method that takes it, lowest priority first. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            // Cancelled events still reach ignoreCancelled handlers here, unlike Bukkit.
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException error) {
                    server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                            + " to " + handler.plugin().getName(), error.getCause() == null ? error : error.getCause());
                }
            }
        }
    }
}
