package com.fenvonix.lifestealessentials.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Cached access to the plugin's config files in its data folder, written from the bundled defaults when missing.
 */
public class ConfigManager {

    private final JavaPlugin plugin;
    private final Map<String, FileConfiguration> configs = new ConcurrentHashMap<>();

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Get a config file, loading it (and writing its bundled default first) when not cached.
     */
    public FileConfiguration get(String name) {
        // Cache hits are not locked. Two threads that miss at the same time may both load the
        // file, and the later put wins.
        FileConfiguration cached = configs.get(name);
        return cached != null ? cached : load(name);
    }

    /**
     * Re-read a config file from disk.
     */
    public synchronized FileConfiguration load(String name) {
        File file = new File(plugin.getDataFolder(), name);
        // A missing file is copied from the bundled default, or else created empty, so that
        // loadConfiguration reads an empty config. Creation errors are only logged.
        if (!file.exists()) {
            try (InputStream bundled = plugin.getResource(name)) {
                if (bundled != null) {
                    plugin.saveResource(name, false);
                } else {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Failed creating config " + name + ": " + e.getMessage());
            }
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        configs.put(name, config);
        return config;
    }

    /**
     * Drop every cached config so the next get re-reads it.
     */
    public void reloadAll() {
        // Does not re-read anything. Configs that were handed out earlier keep their old values,
        // and the next get loads from disk.
        configs.clear();
    }
}
