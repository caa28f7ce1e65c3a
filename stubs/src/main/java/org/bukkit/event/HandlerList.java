// Stand-in for the host's HandlerList: static unregistering, handed on to the server's plugin manager.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;

public final class HandlerList {
    /**
     * This is static only; Bukkit's HandlerList also holds one list of handlers per event.
     */
    private HandlerList() {
    }

    /**
     * This goes through the plugin manager and fails unless that manager is a SimplePluginManager;
     * Bukkit's version walks every event's handler list instead.
     */
    public static void unregisterAll(Listener listener) {
        ((SimplePluginManager) Bukkit.getPluginManager()).unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        ((SimplePluginManager) Bukkit.getPluginManager()).unregister(plugin);
    }
}
