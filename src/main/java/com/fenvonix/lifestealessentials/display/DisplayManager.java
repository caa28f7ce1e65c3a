/*
 * Keeps floating item displays keyed by lowercased id and loads them from a YAML data file. For
 * each one it spawns a non-persistent item display entity that is hidden by default, then shows it
 * to each player based on distance, viewer list and permission. The animation task calls
 * tickAnimations, which respawns missing entities, follows attached holograms, spins rotating
 * displays and refreshes visibility on every fifth call. Changing methods save a snapshot
 * asynchronously. start loads, spawns and then starts the timer; stop stops the timer, despawns,
 * saves synchronously and clears. Entries whose world is not loaded are kept as raw sections and
 * written back unchanged.
 */
package com.fenvonix.lifestealessentials.display;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.hologram.Hologram;
import com.fenvonix.lifestealessentials.hologram.HologramManager;
import com.fenvonix.lifestealessentials.hologram.HologramModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class DisplayManager {

    /**
     * Path relative to the plugin data folder, used both for the data manager's cached file and
     * for the direct file write in saveSync.
     */
    static final String DATA_PATH = "data/displays.yml";

    /**
     * Counted in animation calls; with the two-tick timer, 5 calls means a visibility refresh
     * every 10 ticks.
     */
    private static final int VISIBILITY_REFRESH_INTERVAL_ANIMATION_TICKS = 5;

    private final LifestealEssentialsPlugin plugin;
    /**
     * Keyed by the lowercased id, which is also the key stored inside each display.
     */
    private final Map<String, FloatingItemDisplay> displays = new ConcurrentHashMap<>();
    /**
     * Raw sections of entries whose world was not loaded at load time, keyed by the id as written
     * in the file; snapshot writes them back so a save does not drop them.
     */
    private final Map<String, ConfigurationSection> unloadedWorldSections = new ConcurrentHashMap<>();
    private final DisplayAnimationManager animationManager;
    /**
     * Squared so distance checks can compare squared distances directly; floored at 4.0, so a
     * render distance below 2 acts as 2, while e.g. 48 gives 2304.
     */
    private final double renderDistanceSquared;

    /**
     * Number of animation calls since the last visibility refresh.
     */
    private int animationVisibilityTickCounter;

    DisplayManager(LifestealEssentialsPlugin plugin, double renderDistance) {
        this.plugin = plugin;
        this.animationManager = new DisplayAnimationManager(this);
        this.renderDistanceSquared = Math.max(4.0, renderDistance * renderDistance);
    }

    LifestealEssentialsPlugin plugin() {
        return plugin;
    }

    /**
     * Displays are spawned and made visible before the timer starts, so the first tick already
     * sees live entities.
     */
    public void start() {
        animationVisibilityTickCounter = 0;
        load();

        for (FloatingItemDisplay display : displays.values()) {
            spawn(display);
            refreshVisibility(display);
        }

        animationManager.start();
    }

    /**
     * The timer stops first so no tick respawns entities during removal; saving happens before
     * clearing because snapshot reads the map.
     */
    public void stop() {
        animationManager.stop();
        animationVisibilityTickCounter = 0;

        for (FloatingItemDisplay display : displays.values()) {
            despawn(display);
        }

        saveSync();
        displays.clear();
    }

    public boolean create(String id, Location location, Material material) {
        String key = normalize(id);
        // The id is checked after lowercasing, so "Spawn" and "spawn" count as the same id.
        if (key.isBlank() || displays.containsKey(key) || location == null || location.getWorld() == null || material == null) {
            return false;
        }

        // New displays start with scale 1, rotation off at a stored speed of 2.0 and no glow; the
        // location is cloned so the stored copy is independent of the caller's object.
        FloatingItemDisplay display = new FloatingItemDisplay(
                key,
                location.clone(),
                new ItemStack(material),
                1.0f,
                false,
                2.0,
                false
        );

        displays.put(key, display);
        // Leaves no entity when the chunk is unloaded; the animation tick tries again later.
        spawn(display);
        refreshVisibility(display);
        saveAsync();
        return true;
    }

    public boolean delete(String id) {
        FloatingItemDisplay display = displays.remove(normalize(id));
        if (display == null) {
            return false;
        }

        despawn(display);
        saveAsync();
        return true;
    }

    public boolean move(String id, Location location) {
        FloatingItemDisplay display = displays.get(normalize(id));
        if (display == null || location == null || location.getWorld() == null) {
            return false;
        }

        // For an attached display, resolvedLocation replaces this base with the hologram position,
        // so the move lasts only until the next resolve.
        display.setBaseLocation(location.clone());
        teleportToResolvedLocation(display);
        refreshVisibility(display);
        saveAsync();
        return true;
    }

    public boolean attach(String displayId, String hologramId) {
        FloatingItemDisplay display = displays.get(normalize(displayId));
        if (display == null || hologramId == null || hologramId.isBlank()) {
            return false;
        }

        HologramManager hologramManager = resolveHologramManager();
        if (hologramManager == null || hologramManager.getHologram(hologramId).isEmpty()) {
            return false;
        }

        // The offset is fixed at 1.0 block above the hologram, and the stored hologram id is
        // lowercased.
        display.setAttachment(new DisplayAttachment(normalize(hologramId), 1.0));
        teleportToResolvedLocation(display);
        refreshVisibility(display);
        saveAsync();
        return true;
    }

    public boolean detach(String displayId) {
        FloatingItemDisplay display = displays.get(normalize(displayId));
        if (display == null) {
            return false;
        }

        // The entity is not moved. Resolving wrote the last hologram position into the base
        // location, so the display stays where it last followed the hologram.
        display.setAttachment(null);
        saveAsync();
        return true;
    }

    public boolean scale(String id, float scale) {
        FloatingItemDisplay display = displays.get(normalize(id));
        if (display == null) {
            return false;
        }

        display.setScale(scale);
        applyVisuals(display);
        // Reapplied with the current yaw so a rotating display keeps its angle while the scale
        // changes.
        applyTransformation(display, display.getCurrentYaw());
        saveAsync();
        return true;
    }

    public boolean rotate(String id, double speed) {
        FloatingItemDisplay display = displays.get(normalize(id));
        if (display == null) {
            return false;
        }

        // Rotation is switched off for speed zero, but the speed is still stored.
        display.setRotate(speed != 0.0);
        display.setRotationSpeed(speed);
        saveAsync();
        return true;
    }

    public boolean glow(String id, boolean glowing) {
        FloatingItemDisplay display = displays.get(normalize(id));
        if (display == null) {
            return false;
        }

        display.setGlowing(glowing);
        applyVisuals(display);
        saveAsync();
        return true;
    }

    public Optional<FloatingItemDisplay> get(String id) {
        return Optional.ofNullable(displays.get(normalize(id)));
    }

    public Set<String> ids() {
        // Returns the map's live key view, so later creates and deletes show through it.
        return displays.keySet();
    }

    /**
     * Applies the same visibility rules as the periodic refresh, but for one player across all
     * displays.
     */
    public void refreshViewer(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }

        for (FloatingItemDisplay display : displays.values()) {
            refreshVisibilityForPlayer(display, player);
        }
    }

    /**
     * Hides each live entity from an online player and always removes the player from the visible
     * sets, so a later refresh shows the entity again instead of treating it as already shown.
     */
    public void despawnViewer(Player player) {
        if (player == null) {
            return;
        }

        UUID viewerId = player.getUniqueId();
        boolean online = player.isOnline();

        for (FloatingItemDisplay display : displays.values()) {
            ItemDisplay entity = display.getEntity();
            if (online && entity != null && entity.isValid()) {
                player.hideEntity(plugin, entity);
            }
            display.getVisibleViewers().remove(viewerId);
        }
    }

    public void tickAnimations() {
        animationVisibilityTickCounter++;
        // True on every fifth call; the counter then resets to zero.
        boolean refreshVisibilityThisTick = animationVisibilityTickCounter >= VISIBILITY_REFRESH_INTERVAL_ANIMATION_TICKS;
        if (refreshVisibilityThisTick) {
            animationVisibilityTickCounter = 0;
        }

        // Iterates over a copy because ensureAttachmentStillValid can delete entries from the map
        // during the loop.
        for (FloatingItemDisplay display : new ArrayList<>(displays.values())) {
            if (!ensureAttachmentStillValid(display)) {
                continue;
            }

            // Recreates an entity that was removed, for example by a chunk unload; the display is
            // skipped while its chunk is still unloaded.
            if (!ensureSpawned(display)) {
                continue;
            }

            Location resolved = resolvedLocation(display);
            ItemDisplay entity = display.getEntity();
            if (entity == null || !entity.isValid()) {
                continue;
            }

            // Teleports only when the block coordinates differ, so small moves are not followed;
            // e.g. a hologram moving from x 10.2 to 10.8 leaves the entity in place, while 10.8 to
            // 11.1 moves it.
            if (!sameBlock(entity.getLocation(), resolved)) {
                entity.teleport(resolved);
            }

            if (display.isRotate()) {
                // Yaw accumulates on each call; speed 2.0 adds 2 degrees every call.
                display.setCurrentYaw((float) (display.getCurrentYaw() + display.getRotationSpeed()));
                applyTransformation(display, display.getCurrentYaw());
            }

            if (refreshVisibilityThisTick) {
                refreshVisibility(display);
            }
        }
    }

    /**
     * Despawns entities standing in the unloading chunk; ensureSpawned recreates them on a later
     * tick once the chunk is loaded again.
     */
    public void onChunkUnload(Chunk chunk) {
        if (chunk == null) {
            return;
        }

        for (FloatingItemDisplay display : displays.values()) {
            ItemDisplay entity = display.getEntity();
            if (entity == null || !entity.isValid()) {
                continue;
            }

            if (entity.getWorld().equals(chunk.getWorld()) && entity.getLocation().getChunk().equals(chunk)) {
                despawn(display);
            }
        }
    }

    /**
     * Returns false only when a hologram module is available and the attached hologram no longer
     * exists; that display is then deleted, including from saved data. With no module, the display
     * is kept.
     */
    private boolean ensureAttachmentStillValid(FloatingItemDisplay display) {
        if (!display.isAttachedToHologram()) {
            return true;
        }

        String hologramId = display.getAttachment().getHologramId();
        HologramManager hologramManager = resolveHologramManager();
        if (hologramManager == null || !hologramManager.getHologram(hologramId).isEmpty()) {
            return true;
        }

        delete(display.getKey());
        return false;
    }

    /**
     * Returns whether a valid entity exists after at most one spawn attempt.
     */
    private boolean ensureSpawned(FloatingItemDisplay display) {
        ItemDisplay current = display.getEntity();
        if (current != null && current.isValid()) {
            return true;
        }

        spawn(display);
        return display.getEntity() != null && display.getEntity().isValid();
    }

    private void spawn(FloatingItemDisplay display) {
        // Removes any old entity first, so a display never has two entities.
        despawn(display);

        Location loc = resolvedLocation(display);
        // Block coordinates shifted right by 4 give chunk coordinates, e.g. block x -17 gives
        // chunk -2; nothing is spawned into an unloaded chunk.
        if (loc.getWorld() == null || !loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
            return;
        }

        ItemDisplay spawned = loc.getWorld().spawn(loc, ItemDisplay.class, entity -> {
            // Not persistent, so the world never saves these entities and the map and YAML file
            // remain the only record. Hidden by default, so only showEntity reveals them to a
            // player. Interpolation of 2 ticks matches the two-tick animation timer.
            entity.setPersistent(false);
            entity.setVisibleByDefault(false);
            entity.setItemStack(display.getItem());
            entity.setBillboard(display.getBillboard());
            entity.setInterpolationDuration(2);
            entity.setInterpolationDelay(0);
            entity.setBrightness(new Display.Brightness(15, 15));
            entity.setViewRange(0.7f);
        });

        display.setEntity(spawned);
        // A fresh entity is hidden from everyone, so the record of who was shown must start empty.
        display.getVisibleViewers().clear();
        applyVisuals(display);
        applyTransformation(display, display.getCurrentYaw());
    }

    private void despawn(FloatingItemDisplay display) {
        ItemDisplay entity = display.getEntity();
        if (entity != null && entity.isValid()) {
            entity.remove();
        }
        display.setEntity(null);
        display.getVisibleViewers().clear();
    }

    private void applyVisuals(FloatingItemDisplay display) {
        ItemDisplay entity = display.getEntity();
        if (entity == null || !entity.isValid()) {
            return;
        }

        entity.setItemStack(display.getItem());
        entity.setBillboard(display.getBillboard());
        entity.setGlowing(display.isGlowing());

        // Any error from setting the glow colour is ignored, and the default glow stays on.
        if (display.isGlowing()) {
            try {
                entity.setGlowColorOverride(Color.AQUA);
            } catch (Throwable ignored) {
            }
        }
    }

    private void applyTransformation(FloatingItemDisplay display, float yawDegrees) {
        ItemDisplay entity = display.getEntity();
        if (entity == null || !entity.isValid()) {
            return;
        }

        // Scale is floored at 0.1, so 0 or a negative value renders at 0.1.
        float scale = Math.max(0.1f, display.getScale());
        // Rotates around the vertical Y axis; degrees are converted to radians, e.g. 90 becomes
        // about 1.571.
        Quaternionf rotation = new Quaternionf(new AxisAngle4f((float) Math.toRadians(yawDegrees), 0f, 1f, 0f));

        // No translation, a uniform scale on all three axes, and an identity right rotation.
        Transformation transformation = new Transformation(
                new Vector3f(0f, 0f, 0f),
                rotation,
                new Vector3f(scale, scale, scale),
                new Quaternionf()
        );

        entity.setTransformation(transformation);
    }

    /**
     * Falls back to a copy of the base location when the display is not attached, no hologram
     * module is enabled, or the hologram or its location is missing.
     */
    private Location resolvedLocation(FloatingItemDisplay display) {
        if (!display.isAttachedToHologram()) {
            return display.getBaseLocation().clone();
        }

        HologramManager hologramManager = resolveHologramManager();
        if (hologramManager == null) {
            return display.getBaseLocation().clone();
        }

        Optional<Hologram> hologram = hologramManager.getHologram(display.getAttachment().getHologramId());
        if (hologram.isEmpty() || hologram.get().getLocation() == null) {
            return display.getBaseLocation().clone();
        }

        // For example, a hologram at y 64 with offset 1.0 gives y 65; writing this back as the
        // base location means saves and detach keep the last followed position.
        Location base = hologram.get().getLocation().clone().add(0.0, display.getAttachment().getOffsetY(), 0.0);
        display.setBaseLocation(base.clone());
        return base;
    }

    private void teleportToResolvedLocation(FloatingItemDisplay display) {
        ItemDisplay entity = display.getEntity();
        if (entity != null && entity.isValid()) {
            entity.teleport(resolvedLocation(display));
        }
    }

    private void refreshVisibility(FloatingItemDisplay display) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            refreshVisibilityForPlayer(display, player);
        }
    }

    /**
     * The visible set records what was last sent to each player, so show or hide is only called
     * when the state changes.
     */
    private void refreshVisibilityForPlayer(FloatingItemDisplay display, Player player) {
        ItemDisplay entity = display.getEntity();
        if (entity == null || !entity.isValid()) {
            return;
        }

        UUID viewerId = player.getUniqueId();
        Set<UUID> visibleViewers = display.getVisibleViewers();
        boolean visible = isVisibleTo(display, player);
        boolean currentlyVisible = visibleViewers.contains(viewerId);
        if (visible == currentlyVisible) {
            return;
        }

        if (visible) {
            player.showEntity(plugin, entity);
            visibleViewers.add(viewerId);
        } else {
            player.hideEntity(plugin, entity);
            visibleViewers.remove(viewerId);
        }
    }

    /**
     * Checks in order: player online, entity valid, same world, within render distance, listed
     * viewer when not global, and permission. A null or blank permission means none is needed.
     */
    private boolean isVisibleTo(FloatingItemDisplay display, Player player) {
        if (player == null || !player.isOnline()) {
            return false;
        }

        ItemDisplay entity = display.getEntity();
        if (entity == null || !entity.isValid()) {
            return false;
        }

        if (!entity.getWorld().equals(player.getWorld())) {
            return false;
        }

        // E.g. with a render distance of 32 the limit is 1024, so a player 40 blocks away (1600)
        // does not see the display.
        if (player.getLocation().distanceSquared(entity.getLocation()) > renderDistanceSquared) {
            return false;
        }

        if (!display.isGlobal() && !display.getViewers().contains(player.getUniqueId())) {
            return false;
        }

        String requiredPermission = display.getRequiredPermission();
        return requiredPermission == null || requiredPermission.isBlank() || player.hasPermission(requiredPermission);
    }

    /**
     * Each top-level key is one display; entries whose world name is not a loaded world are set
     * aside in unloadedWorldSections.
     */
    private void load() {
        FileConfiguration config = plugin.getDataManager().getDataFile(DATA_PATH);
        displays.clear();

        for (String id : config.getKeys(false)) {
            ConfigurationSection section = config.getConfigurationSection(id);
            if (section == null) {
                continue;
            }

            World world = Bukkit.getWorld(section.getString("world", ""));
            if (world == null) {
                unloadedWorldSections.put(id, section);
                continue;
            }

            Location base = new Location(
                    world,
                    section.getDouble("x"),
                    section.getDouble("y"),
                    section.getDouble("z")
            );

            // Unknown or air materials fall back to STONE.
            Material material = Material.matchMaterial(section.getString("material", "STONE"));
            if (material == null || material.isAir()) {
                material = Material.STONE;
            }

            FloatingItemDisplay display = new FloatingItemDisplay(
                    normalize(id),
                    base,
                    new ItemStack(material),
                    (float) section.getDouble("scale", 1.0),
                    section.getBoolean("rotate", false),
                    section.getDouble("rotation-speed", 2.0),
                    section.getBoolean("glow", false)
            );

            // An unknown billboard name falls back to CENTER.
            String billboardRaw = section.getString("billboard", "CENTER");
            try {
                display.setBillboard(Display.Billboard.valueOf(billboardRaw.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                display.setBillboard(Display.Billboard.CENTER);
            }

            // Displays are global by default and need no permission unless one is set.
            display.setGlobal(section.getBoolean("global", true));
            display.setRequiredPermission(section.getString("permission", null));

            // Malformed UUID strings are skipped without error.
            for (String raw : section.getStringList("viewers")) {
                try {
                    display.getViewers().add(UUID.fromString(raw));
                } catch (IllegalArgumentException ignored) {
                }
            }

            // An attachment is created only when attached-to is non-blank; the offset defaults to
            // 1.0.
            String attached = section.getString("attached-to", "");
            if (!attached.isBlank()) {
                display.setAttachment(new DisplayAttachment(
                        normalize(attached),
                        section.getDouble("offset-y", 1.0)
                ));
            }

            // Keys are lowercased, so two file entries differing only in case collapse into one,
            // and the later entry in iteration order wins.
            displays.put(display.getKey(), display);
        }
    }

    /**
     * The snapshot is built on the calling thread; only this separate copy is passed to the data
     * manager.
     */
    private void saveAsync() {
        YamlConfiguration snapshot = snapshot();
        plugin.getDataManager().saveAsync(DATA_PATH, snapshot);
    }

    /**
     * Replaces the data manager's cached configuration with the snapshot contents so its copy
     * matches, then writes the file directly; a failure is logged, not thrown.
     */
    private void saveSync() {
        YamlConfiguration snapshot = snapshot();
        FileConfiguration live = plugin.getDataManager().getDataFile(DATA_PATH);

        for (String key : new ArrayList<>(live.getKeys(false))) {
            live.set(key, null);
        }

        for (String key : snapshot.getKeys(false)) {
            live.set(key, snapshot.get(key));
        }

        try {
            snapshot.save(new File(plugin.getDataFolder(), DATA_PATH));
        } catch (Exception ex) {
            plugin.getLogger().severe("[Display] Failed to save displays.yml: " + ex.getMessage());
        }
    }

    /**
     * Displays without a world are skipped. Unloaded-world sections are added only when no live
     * display already uses the same id.
     */
    private YamlConfiguration snapshot() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (FloatingItemDisplay display : displays.values()) {
            Location base = display.getBaseLocation();
            if (base == null || base.getWorld() == null) {
                continue;
            }

            String id = display.getKey();
            yaml.set(id + ".world", base.getWorld().getName());
            yaml.set(id + ".x", base.getX());
            yaml.set(id + ".y", base.getY());
            yaml.set(id + ".z", base.getZ());
            yaml.set(id + ".material", display.getItem().getType().name());
            yaml.set(id + ".scale", display.getScale());
            yaml.set(id + ".rotate", display.isRotate());
            yaml.set(id + ".rotation-speed", display.getRotationSpeed());
            yaml.set(id + ".glow", display.isGlowing());
            yaml.set(id + ".billboard", display.getBillboard().name());
            yaml.set(id + ".global", display.isGlobal());
            yaml.set(id + ".permission", display.getRequiredPermission());

            List<String> viewers = new ArrayList<>();
            for (UUID viewer : display.getViewers()) {
                viewers.add(viewer.toString());
            }
            yaml.set(id + ".viewers", viewers);

            if (display.isAttachedToHologram()) {
                yaml.set(id + ".attached-to", display.getAttachment().getHologramId());
                yaml.set(id + ".offset-y", display.getAttachment().getOffsetY());
            }
        }
        unloadedWorldSections.forEach((id, section) -> {
            if (!yaml.contains(id)) {
                yaml.set(id, section);
            }
        });
        return yaml;
    }

    /**
     * Looked up on every call, so enabling or disabling the module takes effect at once; returns
     * the first enabled hologram module's manager, or null.
     */
    private HologramManager resolveHologramManager() {
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (module instanceof HologramModule holo && holo.isEnabled()) {
                return holo.getManager();
            }
        }
        return null;
    }

    private String normalize(String id) {
        return id == null ? "" : id.toLowerCase(Locale.ROOT);
    }

    /**
     * Worlds are compared by reference and the other coordinates by block position.
     */
    private boolean sameBlock(Location a, Location b) {
        return a.getWorld() == b.getWorld()
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }
}
