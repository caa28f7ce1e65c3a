/*
 * Keeps two sets of data: per-player corner selections in memory, and named block-aligned cuboid
 * areas that persist under afk.areas in data/afk.yml. A player sets pos1 and pos2, then createArea
 * checks the name and both corners, builds a cuboid spanning them, stores it under its normalized
 * name and writes the whole set back. load replaces the in-memory areas with those in the data
 * file, and isInsideAfkArea tests a location against the stored areas. Selections are never
 * written to disk and last until the player replaces them.
 */
package com.fenvonix.lifestealessentials.afk;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class AfkAreaManager {
    private static final String DATA_FILE = "data/afk.yml";
    private static final String AREAS_PATH = "afk.areas";

    private final LifestealEssentialsPlugin plugin;
    /**
     * Keyed by player UUID and holding a cloned location, so a stored corner stays where it was
     * taken while the player moves on.
     */
    private final Map<UUID, Location> pos1Selections = new ConcurrentHashMap<>();
    private final Map<UUID, Location> pos2Selections = new ConcurrentHashMap<>();
    /**
     * Keyed by normalized name, so creating an area whose name normalizes to an existing key
     * replaces that area.
     */
    private final Map<String, CuboidArea> areas = new ConcurrentHashMap<>();

    public AfkAreaManager(LifestealEssentialsPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        FileConfiguration data = plugin.getDataManager().getDataFile(DATA_FILE);
        // Clearing first makes load a full reload, so areas deleted from the file also disappear
        // from memory.
        areas.clear();
        loadAreas(data);
    }

    public boolean setPos1(Player player) {
        if (player == null) {
            return false;
        }
        pos1Selections.put(player.getUniqueId(), player.getLocation().clone());
        return true;
    }

    public boolean setPos2(Player player) {
        if (player == null) {
            return false;
        }
        pos2Selections.put(player.getUniqueId(), player.getLocation().clone());
        return true;
    }

    public CreateAreaResult createArea(Player player, String name) {
        if (player == null) {
            return CreateAreaResult.INVALID_SELECTION;
        }
        if (name == null || name.isBlank()) {
            return CreateAreaResult.INVALID_NAME;
        }

        // Normalizing can empty a non-blank name, e.g. "!!!" becomes "", which is rejected here.
        String normalizedName = normalizeAreaName(name);
        if (normalizedName.isBlank()) {
            return CreateAreaResult.INVALID_NAME;
        }

        Location pos1 = this.pos1Selections.get(player.getUniqueId());
        Location pos2 = this.pos2Selections.get(player.getUniqueId());
        // A corner whose world is null counts as missing rather than as a world mismatch.
        if (pos1 == null || pos2 == null || pos1.getWorld() == null || pos2.getWorld() == null) {
            return CreateAreaResult.MISSING_POSITIONS;
        }
        if (!pos1.getWorld().equals(pos2.getWorld())) {
            return CreateAreaResult.DIFFERENT_WORLDS;
        }

        CuboidArea area = CuboidArea.from(normalizedName, pos1, pos2);
        if (area == null) {
            return CreateAreaResult.INVALID_SELECTION;
        }
        areas.put(normalizedName, area);
        // The whole area map is written back, not only the new entry.
        saveAsync();
        return CreateAreaResult.CREATED;
    }

    public boolean isInsideAfkArea(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // Areas may overlap; the first one that contains the location ends the scan.
        for (CuboidArea area : areas.values()) {
            if (area.contains(location)) {
                return true;
            }
        }
        return false;
    }

    private void saveAsync() {
        // The snapshot is built from a copy of the current areas. It is first mirrored into the
        // live config, so later reads of the data file see the new areas, and then handed to the
        // data manager's saveAsync.
        YamlConfiguration snapshot = buildSnapshot();
        FileConfiguration live = plugin.getDataManager().getDataFile(DATA_FILE);
        copySnapshotToLive(live, snapshot);
        plugin.getDataManager().saveAsync(DATA_FILE, snapshot);
    }

    private YamlConfiguration buildSnapshot() {
        YamlConfiguration snapshot = new YamlConfiguration();
        writeAreas(snapshot, AREAS_PATH, new ArrayList<>(areas.values()));
        return snapshot;
    }

    private void loadAreas(FileConfiguration data) {
        ConfigurationSection section = data.getConfigurationSection(AREAS_PATH);
        if (section == null) {
            return;
        }
        // getKeys(false) returns only the direct children, which are the area names. Missing
        // coordinates read as 0, and an entry with a blank or missing world is skipped.
        for (String key : section.getKeys(false)) {
            String world = section.getString(key + ".world", "");
            int minX = section.getInt(key + ".min-x");
            int minY = section.getInt(key + ".min-y");
            int minZ = section.getInt(key + ".min-z");
            int maxX = section.getInt(key + ".max-x");
            int maxY = section.getInt(key + ".max-y");
            int maxZ = section.getInt(key + ".max-z");
            if (world.isBlank()) {
                continue;
            }
            // Bounds are re-sorted so that swapped values in a hand-edited file still give a valid
            // box, e.g. min-x 10 and max-x -5 become -5..10.
            CuboidArea area = new CuboidArea(
                    normalizeAreaName(key),
                    world,
                    Math.min(minX, maxX),
                    Math.min(minY, maxY),
                    Math.min(minZ, maxZ),
                    Math.max(minX, maxX),
                    Math.max(minY, maxY),
                    Math.max(minZ, maxZ)
            );
            // Keys that normalize to an empty name are dropped. Two keys that normalize to the
            // same name leave only the later one in iteration order.
            if (!area.name().isBlank()) {
                areas.put(area.name(), area);
            }
        }
    }

    private void copySnapshotToLive(FileConfiguration live, YamlConfiguration snapshot) {
        // The keys are copied before they are cleared so the key set isn't changed while it is
        // being iterated. Clearing every top-level key leaves the live config holding exactly what
        // the snapshot holds.
        for (String key : new ArrayList<>(live.getKeys(false))) {
            live.set(key, null);
        }
        for (String key : snapshot.getKeys(false)) {
            live.set(key, snapshot.get(key));
        }
    }

    private void writeAreas(YamlConfiguration target, String path, List<CuboidArea> areas) {
        target.set(path, null);
        for (CuboidArea area : areas) {
            // The area name becomes a path segment. Normalized names keep only a-z, 0-9,
            // underscore and hyphen, so they add no extra dots or nesting.
            String base = path + "." + area.name();
            target.set(base + ".world", area.world());
            target.set(base + ".min-x", area.minX());
            target.set(base + ".min-y", area.minY());
            target.set(base + ".min-z", area.minZ());
            target.set(base + ".max-x", area.maxX());
            target.set(base + ".max-y", area.maxY());
            target.set(base + ".max-z", area.maxZ());
        }
    }

    private String normalizeAreaName(String raw) {
        if (raw == null) {
            return "";
        }
        // Worked example: "Spawn Zone #1" becomes "spawn zone #1", then "spawn_zone_#1", then
        // "spawn_zone_1".
        return raw.toLowerCase().replace(' ', '_').replaceAll("[^a-z0-9_\\-]", "");
    }

    private record CuboidArea(
            String name,
            String world,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ
    ) {
        private static CuboidArea from(String name, Location pos1, Location pos2) {
            if (name == null || name.isBlank() || pos1 == null || pos2 == null || pos1.getWorld() == null || pos2.getWorld() == null) {
                return null;
            }
            // Block coordinates are sorted per axis, so the order of the corners doesn't matter.
            // For example, pos1 x=5 and pos2 x=2 give the range 2..5, four blocks inclusive. Only
            // pos1's world name is stored, because the caller has already checked that both worlds
            // match.
            return new CuboidArea(
                    name,
                    pos1.getWorld().getName(),
                    Math.min(pos1.getBlockX(), pos2.getBlockX()),
                    Math.min(pos1.getBlockY(), pos2.getBlockY()),
                    Math.min(pos1.getBlockZ(), pos2.getBlockZ()),
                    Math.max(pos1.getBlockX(), pos2.getBlockX()),
                    Math.max(pos1.getBlockY(), pos2.getBlockY()),
                    Math.max(pos1.getBlockZ(), pos2.getBlockZ())
            );
        }

        private boolean contains(Location location) {
            if (location == null || location.getWorld() == null) {
                return false;
            }
            // Worlds are compared by name, the same string that is stored in the data file.
            if (!world.equals(location.getWorld().getName())) {
                return false;
            }
            int x = location.getBlockX();
            int y = location.getBlockY();
            int z = location.getBlockZ();
            // Both bounds are inclusive and use block coordinates, so a location at x 5.9 is in
            // block 5 and lies inside a box ending at 5.
            return x >= minX && x <= maxX
                    && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }
    }

    public enum CreateAreaResult {
        CREATED,
        MISSING_POSITIONS,
        DIFFERENT_WORLDS,
        INVALID_NAME,
        INVALID_SELECTION
    }
}
