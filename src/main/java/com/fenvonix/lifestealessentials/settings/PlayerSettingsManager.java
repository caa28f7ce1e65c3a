/*
 * Keeps each player's on/off preferences in memory, keyed by player UUID, where a missing player
 * or missing setting counts as enabled. loadAll rebuilds the map from the "players" section of the
 * settings data file, and isEnabled answers queries from memory alone, so loadAll must run before
 * queries to reflect stored choices. toggle flips one value and writes a snapshot through the data
 * manager in the background. saveSync rewrites the live data section and writes it to disk on the
 * calling thread.
 */
package com.fenvonix.lifestealessentials.settings;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerSettingsManager {

    private static final String DATA_FILE = "data/settings.yml";
    private static final String ROOT = "players";

    private final LifestealEssentialsPlugin plugin;
    /**
     * Inner maps hold only the settings that are stored or have been toggled; every read falls
     * back to true for anything absent.
     */
    private final Map<UUID, EnumMap<SettingType, Boolean>> settings = new ConcurrentHashMap<>();

    public PlayerSettingsManager(LifestealEssentialsPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadAll() {
        // Clearing first makes a reload replace the map rather than merge with it, so players no
        // longer in the file are dropped.
        settings.clear();
        FileConfiguration data = plugin.getDataManager().getDataFile(DATA_FILE);
        ConfigurationSection root = data.getConfigurationSection(ROOT);
        if (root == null) return;
        for (String rawUuid : root.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(rawUuid);
            } catch (IllegalArgumentException ignored) {
                // Keys that are not valid UUIDs are skipped without logging.
                continue;
            }
            ConfigurationSection sec = root.getConfigurationSection(rawUuid);
            if (sec == null) continue;
            EnumMap<SettingType, Boolean> map = new EnumMap<>(SettingType.class);
            for (SettingType type : SettingType.values()) {
                // Only keys present in the file are stored, so absent ones keep the enabled
                // default; a value that is not a boolean reads as true.
                if (sec.contains(type.key())) {
                    map.put(type, sec.getBoolean(type.key(), true));
                }
            }
            settings.put(uuid, map);
        }
    }

    public boolean isEnabled(UUID playerId, SettingType type) {
        EnumMap<SettingType, Boolean> map = settings.get(playerId);
        if (map == null) return true;
        // For example, a player with only private_messages: false stored gets false for
        // PRIVATE_MESSAGES and true for every other type.
        return map.getOrDefault(type, true);
    }

    public boolean toggle(UUID playerId, SettingType type) {
        // The player's map is created empty on their first toggle.
        EnumMap<SettingType, Boolean> map = settings.computeIfAbsent(playerId, ignored -> new EnumMap<>(SettingType.class));
        // A never-toggled setting reads as true, so the first toggle stores false and returns it.
        boolean next = !map.getOrDefault(type, true);
        map.put(type, next);
        saveAsync();
        return next;
    }

    public void saveSync() {
        FileConfiguration live = plugin.getDataManager().getDataFile(DATA_FILE);
        // Removing the whole section before rewriting drops any player who is on disk but not in
        // memory.
        live.set(ROOT, null);
        for (Map.Entry<UUID, EnumMap<SettingType, Boolean>> entry : settings.entrySet()) {
            String base = ROOT + "." + entry.getKey();
            for (SettingType type : SettingType.values()) {
                // Each type is written explicitly, so defaults are saved as true rather than left
                // absent.
                boolean enabled = entry.getValue().getOrDefault(type, true);
                live.set(base + "." + type.key(), enabled);
            }
        }
        try {
            File out = new File(plugin.getDataFolder(), DATA_FILE);
            live.save(out);
        } catch (Exception ex) {
            // Failures are logged rather than thrown, so a disable that calls this still finishes.
            plugin.getLogger().severe("[AIOLS] Failed to save settings data: " + ex.getMessage());
        }
    }

    private void saveAsync() {
        // The snapshot is built from current values on the calling thread, so later toggles do not
        // change what this save writes.
        FileConfiguration clone = new YamlConfiguration();
        for (Map.Entry<UUID, EnumMap<SettingType, Boolean>> entry : settings.entrySet()) {
            String base = ROOT + "." + entry.getKey();
            for (SettingType type : SettingType.values()) {
                boolean enabled = entry.getValue().getOrDefault(type, true);
                clone.set(base + "." + type.key(), enabled);
            }
        }
        plugin.getDataManager().saveAsync(DATA_FILE, clone);
    }
}
