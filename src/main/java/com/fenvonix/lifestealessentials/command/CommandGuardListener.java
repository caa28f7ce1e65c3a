/*
 * Hides commands from players by cancelling any slash command whose label the server's command map
 * does not know, or whose permission the player lacks. Both cases get the same reply. Plugin-list
 * labels are refused outright, even with a namespace prefix. The command map is looked up once,
 * when the listener is built: first through the server's own accessor, then through the plugin
 * manager's private field. If neither works, the listener does nothing.
 */
package com.fenvonix.lifestealessentials.command;

import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;

public final class CommandGuardListener implements Listener {
    private static final String UNKNOWN_OR_DENIED_MESSAGE = "<red>✘ Error <gray>| <green>No such command.";
    /**
     * Compared against the label after any namespace is removed, so "/bukkit:pl" is refused just
     * like "/pl".
     */
    private static final Set<String> ALWAYS_BLOCKED = Set.of("pl", "plugins", "plugin");

    /**
     * Resolved in the field initializer, so the server must already be running when the listener
     * is constructed.
     */
    private final CommandMap commandMap = resolveCommandMap();

    /**
     * HIGHEST with ignoreCancelled leaves alone any command an earlier handler has cancelled, such
     * as the combat block.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (commandMap == null) {
            return;
        }

        String message = event.getMessage();
        if (message == null || message.length() <= 1 || message.charAt(0) != '/') {
            return;
        }

        String commandLine = message.substring(1).trim();
        if (commandLine.isEmpty()) {
            return;
        }

        // Example: "/Home  base" gives the command line "Home  base", separator 4, and the label
        // "home".
        int separator = commandLine.indexOf(' ');
        String label = separator < 0 ? commandLine : commandLine.substring(0, separator);
        label = label.toLowerCase(Locale.ROOT);

        String bareLabel = stripNamespace(label);
        if (ALWAYS_BLOCKED.contains(bareLabel)) {
            event.setCancelled(true);
            ColorUtil.send(event.getPlayer(), UNKNOWN_OR_DENIED_MESSAGE);
            return;
        }

        // The full label, namespace included, is looked up, so namespaced forms resolve to that
        // namespace's command. testPermissionSilent checks access without sending the player a
        // message.
        Command command = commandMap.getCommand(label);
        if (command == null || !command.testPermissionSilent(event.getPlayer())) {
            event.setCancelled(true);
            ColorUtil.send(event.getPlayer(), UNKNOWN_OR_DENIED_MESSAGE);
        }
    }

    private String stripNamespace(String label) {
        int namespaceSeparator = label.indexOf(':');
        // A label that ends at the colon, such as "minecraft:", is returned unchanged.
        if (namespaceSeparator >= 0 && namespaceSeparator + 1 < label.length()) {
            return label.substring(namespaceSeparator + 1);
        }
        return label;
    }

    private CommandMap resolveCommandMap() {
        Object server = Bukkit.getServer();
        try {
            // getCommandMap is found by reflection because it is not declared on the Bukkit Server
            // interface.
            Method getCommandMap = server.getClass().getMethod("getCommandMap");
            Object resolved = getCommandMap.invoke(server);
            if (resolved instanceof CommandMap) {
                return (CommandMap) resolved;
            }
        } catch (ReflectiveOperationException ignored) {
            // Fall back to the plugin manager's field below.
        }

        PluginManager pluginManager = Bukkit.getPluginManager();
        if (pluginManager instanceof SimplePluginManager) {
            try {
                Field field = SimplePluginManager.class.getDeclaredField("commandMap");
                field.setAccessible(true);
                Object resolved = field.get(pluginManager);
                if (resolved instanceof CommandMap) {
                    return (CommandMap) resolved;
                }
            } catch (ReflectiveOperationException ignored) {
                // No command map available.
            }
        }
        return null;
    }
}
