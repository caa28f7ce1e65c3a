// Stand-in for the host's SimplePluginManager: reflective event dispatch, loaded plug-ins, permission defaults.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.command.CommandMap;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class SimplePluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler meta, long order) {
    }

    private final CommandMap commandMap;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private long registrations;

    public SimplePluginManager(CommandMap commandMap) {
        this.commandMap = commandMap;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Listeners are accepted here whether or not the plugin is enabled, while Bukkit throws
        // IllegalPluginAccessException for a disabled plugin.
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler meta = method.getAnnotation(EventHandler.class);
                if (meta == null || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, meta, registrations++));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing((Handler h) -> h.meta.priority()).thenComparingLong(Handler::order));
        for (Handler handler : matching) {
            if (handler.meta.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            if (!handler.plugin.isEnabled() || !handlers.contains(handler)) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                handler.plugin.getLogger().log(java.util.logging.Level.SEVERE,
                        "Could not pass event " + event.getEventName() + " to " + handler.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void unregister(Listener listener) {
        handlers.removeIf(h -> h.listener == listener);
    }

    public void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    /** value is plugin.yml's default: "true", "false", "op" or "not op". */
    public void addPermissionDefault(String node, String value) {
        permissionDefaults.put(node.toLowerCase(Locale.ROOT), value.toLowerCase(Locale.ROOT));
    }

    public boolean defaultPermission(String node, boolean op) {
        String value = permissionDefaults.getOrDefault(node.toLowerCase(Locale.ROOT), "op");
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            // Only these three spellings give the not-op default here; Bukkit also reads
            // "!operator", "notoperator", "!admin" and "notadmin" that way, and those fall to the
            // op branch below.
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }
}
