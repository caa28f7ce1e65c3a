// Stand-in for the host's PluginDescriptionFile: the parsed plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> raw;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Object loaded = new Yaml().load(in);
        // A YAML document that is not a mapping gives an empty description here, where Bukkit
        // throws InvalidDescriptionException.
        this.raw = loaded instanceof Map<?, ?> map ? (Map<String, Object>) map : new LinkedHashMap<>();
    }

    public String getName() {
        return String.valueOf(raw.get("name"));
    }

    public String getMain() {
        return String.valueOf(raw.get("main"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = raw.get("commands");
        return commands instanceof Map<?, ?> map ? (Map<String, Map<String, Object>>) map : Map.of();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        Object permissions = raw.get("permissions");
        return permissions instanceof Map<?, ?> map ? (Map<String, Map<String, Object>>) map : Map.of();
    }
}
