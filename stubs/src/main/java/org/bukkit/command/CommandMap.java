// Stand-in for the host's CommandMap: known commands by name, alias and "namespace:name".
package org.bukkit.command;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    public void register(String namespace, Command command) {
        String ns = namespace.toLowerCase(Locale.ROOT);
        known.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
        known.put(ns + ":" + command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            // A taken alias is skipped but stays in getAliases; Bukkit's map removes it there.
            known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            known.put(ns + ":" + alias.toLowerCase(Locale.ROOT), command);
        }
    }

    public void unregister(org.bukkit.plugin.Plugin plugin) {
        known.values().removeIf(command -> command instanceof PluginCommand pc && pc.getPlugin() == plugin);
    }

    public Command getCommand(String label) {
        return known.get(label.toLowerCase(Locale.ROOT));
    }
}
