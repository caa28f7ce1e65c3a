/*
 * Persists holograms to and from one YAML data file obtained through the plugin's data manager.
 * loadAll turns each top-level section into a Hologram keyed by its lowercased id. Sections whose
 * world is not loaded are remembered in unloadedWorldSections, and cloneToYaml writes them back
 * unless a saved hologram already uses that id, so holograms in absent worlds survive a save. Both
 * save methods first build a fresh YamlConfiguration snapshot from the given holograms. saveAsync
 * hands that snapshot to the data manager, while saveSync replaces the cached file contents with
 * it and writes it to disk on the calling thread.
 */
package com.fenvonix.lifestealessentials.hologram;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class HologramStorage {

    /**
     * Relative to the plugin data folder, as the File in saveSync shows; the same string is the
     * key for the data manager's cached file.
     */
    public static final String DATA_PATH = "data/holograms.yml";
    private final LifestealEssentialsPlugin plugin;
    /**
     * Raw sections of holograms skipped because their world was not loaded, keyed by the id as
     * written in the file; insertion order keeps them in load order when re-saved.
     */
    private final Map<String, ConfigurationSection> unloadedWorldSections = new LinkedHashMap<>();

    public HologramStorage(LifestealEssentialsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns holograms in file order, keyed by lowercased id, so an id differing only in case
     * replaces the earlier value. defaultLineSpacing applies only to sections without
     * line-spacing.
     */
    public Map<String, Hologram> loadAll(double defaultLineSpacing) {
        Map<String, Hologram> loaded = new LinkedHashMap<>();
        FileConfiguration yaml = plugin.getDataManager().getDataFile(DATA_PATH);

        for (String id : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(id);
            if (section == null) continue;

            String worldName = section.getString("world");
            World world = worldName == null ? null : Bukkit.getWorld(worldName);
            // A missing world key and a world that is not loaded take the same path: the section
            // is kept for re-saving rather than dropped.
            if (world == null) {
                plugin.getLogger().warning("[Hologram] Skipping '" + id + "' because world is missing: " + worldName);
                unloadedWorldSections.put(id, section);
                continue;
            }

            // Missing coordinates read as 0.0; no yaw or pitch is stored.
            double x = section.getDouble("x");
            double y = section.getDouble("y");
            double z = section.getDouble("z");
            Location location = new Location(world, x, y, z);

            // Holograms are global unless the section says global: false.
            boolean global = section.getBoolean("global", true);
            double spacing = section.getDouble("line-spacing", defaultLineSpacing);

            List<UUID> viewerIds = new ArrayList<>();
            // Malformed UUID strings are skipped one by one, so a bad entry does not drop the
            // whole hologram.
            for (String raw : section.getStringList("viewers")) {
                try {
                    viewerIds.add(UUID.fromString(raw));
                } catch (IllegalArgumentException ignored) {
                }
            }

            List<HologramLine> lines = readLines(section);
            Hologram hologram = new Hologram(id.toLowerCase(Locale.ROOT), location, lines, global, SetHelper.of(viewerIds), spacing);
            // Type is set before the interval because the interval default depends on it; for
            // example, a BOUNTY_LEADERBOARD with no update-interval-ticks gets 10.
            hologram.setType(parseType(section.getString("type", HologramType.STATIC.name())));
            hologram.setUpdateIntervalTicks(section.getLong("update-interval-ticks", defaultInterval(hologram.getType())));
            hologram.setTargetDate(section.getString("target-date", null));

            // Blank world names are ignored and the rest are stored lowercased.
            for (String allowedWorld : section.getStringList("conditions.worlds")) {
                if (allowedWorld != null && !allowedWorld.isBlank()) {
                    hologram.getAllowedWorlds().add(allowedWorld.toLowerCase(Locale.ROOT));
                }
            }
            // Absent permission and team become empty strings; cloneToYaml removes blank values on
            // save, so they come back as this same default.
            hologram.setRequiredPermission(section.getString("conditions.permission", ""));
            hologram.setRequiredTeam(section.getString("conditions.team", ""));

            loaded.put(id.toLowerCase(Locale.ROOT), hologram);
        }

        return loaded;
    }

    /**
     * The snapshot is built here on the caller's thread, so the data manager receives a separate
     * YamlConfiguration instead of the Hologram objects.
     */
    public void saveAsync(Collection<Hologram> holograms) {
        YamlConfiguration snapshot = cloneToYaml(holograms);
        plugin.getDataManager().saveAsync(DATA_PATH, snapshot);
    }

    public void saveSync(Collection<Hologram> holograms) {
        YamlConfiguration snapshot = cloneToYaml(holograms);
        FileConfiguration live = plugin.getDataManager().getDataFile(DATA_PATH);

        // Clearing every existing key first stops holograms removed since the last load from
        // lingering in the cached configuration returned by getDataFile.
        live.getKeys(false).forEach(existingKey -> live.set(existingKey, null));
        for (String key : snapshot.getKeys(false)) {
            live.set(key, snapshot.get(key));
        }

        try {
            // The snapshot is what gets written; live holds the same keys after the copy above.
            // Failures are logged, not rethrown.
            snapshot.save(new File(plugin.getDataFolder(), DATA_PATH));
        } catch (Exception ex) {
            plugin.getLogger().severe("[Hologram] Failed to save holograms.yml: " + ex.getMessage());
        }
    }

    /**
     * Accepts two shapes: a YAML list whose items are plain strings or maps, and a section whose
     * child sections hold text, animated, animation-id and a click-action subsection. Bukkit's
     * getList returns null for a section and getConfigurationSection returns null for a list, so
     * one block reads each hologram. List items of any other type are skipped.
     */
    private List<HologramLine> readLines(ConfigurationSection section) {
        List<HologramLine> lines = new ArrayList<>();

        List<?> raw = section.getList("lines");
        if (raw != null) {
            for (Object item : raw) {
                if (item instanceof String text) {
                    lines.add(new HologramLine(text));
                } else if (item instanceof Map<?, ?> map) {
                    Object rawText = map.get("text");
                    Object rawAnimated = map.get("animated");
                    Object rawAnimationId = map.get("animation-id");
                    Object rawClickType = map.get("click-type");
                    Object rawClickValue = map.get("click-value");

                    String lineText = rawText == null ? "" : String.valueOf(rawText);
                    // Accepts a boolean true or the text true in any case; anything else,
                    // including absence, is false.
                    boolean animated = rawAnimated != null && Boolean.parseBoolean(String.valueOf(rawAnimated));
                    String animationId = rawAnimationId == null ? "" : String.valueOf(rawAnimationId);
                    HologramLine.ClickType type = parseClickType(rawClickType == null ? "NONE" : String.valueOf(rawClickType));
                    String value = rawClickValue == null ? "" : String.valueOf(rawClickValue);

                    HologramLine line = new HologramLine(lineText);
                    // An animation is attached only when the flag is set and an id is present;
                    // otherwise the line stays static.
                    if (animated && !animationId.isBlank()) {
                        line.setAnimation(animationId);
                    }
                    line.setClickAction(new HologramLine.ClickAction(type, value));
                    lines.add(line);
                }
            }
        }

        ConfigurationSection linesSection = section.getConfigurationSection("lines");
        if (linesSection != null) {
            // Child keys are read in file order, but the keys themselves are not kept.
            for (String key : linesSection.getKeys(false)) {
                ConfigurationSection lineSec = linesSection.getConfigurationSection(key);
                if (lineSec == null) continue;

                String text = lineSec.getString("text", "");
                HologramLine line = new HologramLine(text);
                if (lineSec.getBoolean("animated", false)) {
                    line.setAnimation(lineSec.getString("animation-id", ""));
                }

                ConfigurationSection clickSec = lineSec.getConfigurationSection("click-action");
                if (clickSec != null) {
                    HologramLine.ClickType type = parseClickType(clickSec.getString("type", "NONE"));
                    String value = clickSec.getString("value", "");
                    line.setClickAction(new HologramLine.ClickAction(type, value));
                }
                lines.add(line);
            }
        }

        return lines;
    }

    /**
     * Matching ignores case; any name that is not a constant, or null, falls back to NONE instead
     * of failing the load.
     */
    private HologramLine.ClickType parseClickType(String raw) {
        try {
            return HologramLine.ClickType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return HologramLine.ClickType.NONE;
        }
    }

    /**
     * Same rule as parseClickType, falling back to STATIC.
     */
    private HologramType parseType(String raw) {
        try {
            return HologramType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return HologramType.STATIC;
        }
    }

    /**
     * Default refresh periods in server ticks, at 20 per second; for example, KILLS_LEADERBOARD
     * defaults to 200, ten seconds. The switch has no default branch, so a new HologramType
     * constant needs a case here or this switch expression stops compiling.
     */
    private long defaultInterval(HologramType type) {
        return switch (type) {
            case BOUNTY_LEADERBOARD -> 10L;
            case KILLS_LEADERBOARD -> 200L;
            case COINS_LEADERBOARD -> 100L;
            case ECONOMY_STATS, COUNTDOWN_TIMER, STATIC -> 20L;
        };
    }

    /**
     * Always writes lines in the list-of-maps shape with all five keys, whichever shape they were
     * read from. Holograms without a location or world are left out of the result.
     */
    private YamlConfiguration cloneToYaml(Collection<Hologram> holograms) {
        YamlConfiguration yaml = new YamlConfiguration();

        for (Hologram hologram : holograms) {
            if (hologram.getLocation() == null || hologram.getLocation().getWorld() == null) {
                continue;
            }

            String id = hologram.getId();
            yaml.set(id + ".world", hologram.getLocation().getWorld().getName());
            yaml.set(id + ".x", hologram.getLocation().getX());
            yaml.set(id + ".y", hologram.getLocation().getY());
            yaml.set(id + ".z", hologram.getLocation().getZ());
            yaml.set(id + ".global", hologram.isGlobal());
            yaml.set(id + ".line-spacing", hologram.getLineSpacing());
            yaml.set(id + ".type", hologram.getType().name());
            yaml.set(id + ".update-interval-ticks", hologram.getUpdateIntervalTicks());
            // nullIfBlank makes set remove the key, so a blank target date, permission or team
            // leaves no entry in the file.
            yaml.set(id + ".target-date", nullIfBlank(hologram.getTargetDate()));

            List<String> viewers = new ArrayList<>();
            for (UUID uuid : hologram.getViewers()) {
                viewers.add(uuid.toString());
            }
            yaml.set(id + ".viewers", viewers);
            yaml.set(id + ".conditions.worlds", new ArrayList<>(hologram.getAllowedWorlds()));
            yaml.set(id + ".conditions.permission", nullIfBlank(hologram.getRequiredPermission()));
            yaml.set(id + ".conditions.team", nullIfBlank(hologram.getRequiredTeam()));

            List<Map<String, Object>> lineData = new ArrayList<>();
            for (HologramLine line : hologram.getLines()) {
                Map<String, Object> lineMap = new LinkedHashMap<>();
                lineMap.put("text", line.getText());
                lineMap.put("animated", line.isAnimated());
                lineMap.put("animation-id", line.getAnimationId());
                lineMap.put("click-type", line.getClickAction().getType().name());
                lineMap.put("click-value", line.getClickAction().getValue());
                lineData.add(lineMap);
            }
            yaml.set(id + ".lines", lineData);
        }
        // Kept sections are added after the live holograms, and only under ids the live holograms
        // have not already claimed, so a recreated hologram wins over the stale section.
        unloadedWorldSections.forEach((id, section) -> {
            if (!yaml.contains(id)) yaml.set(id, section);
        });

        return yaml;
    }

    private String nullIfBlank(String input) {
        return input == null || input.isBlank() ? null : input;
    }

    /**
     * Copies the ids into a ConcurrentHashMap-backed key set; duplicate UUIDs from the file
     * collapse to one.
     */
    private static final class SetHelper {
        static Set<UUID> of(Collection<UUID> values) {
            Set<UUID> set = ConcurrentHashMap.newKeySet();
            set.addAll(values);
            return set;
        }
    }
}
