/*
 * Keeps one spawn point and two sets of named block cuboids, spawn areas and PvP areas, and stores
 * them in a YAML data file. A spawn teleport waits through a per-second countdown that a move,
 * combat or logout cancels. Spawn areas fix the client's time of day and limit block interactions.
 * PvP areas are grouped with nearby ones into combat zones, with bridge volumes filling small
 * gaps, and a player tagged as in combat is held inside the zone by move checks and a short-lived
 * client-side glass wall. load must run first to fill the spawn point and areas from disk;
 * setSpawn and each area create or delete then rebuild a snapshot, copy it into the live data file
 * and save it asynchronously.
 */
package com.fenvonix.lifestealessentials.spawn;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.util.ColorUtil;
import com.fenvonix.lifestealessentials.util.CooldownUtil;
import com.fenvonix.lifestealessentials.util.LocationSerializer;
import com.fenvonix.lifestealessentials.util.TeleportSoundUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

public class SpawnManager {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private static final String DATA_FILE = "data/spawn.yml";
    private static final String SPAWN_PATH = "spawn.location";
    private static final String SPAWN_AREAS_PATH = "spawn.areas";
    private static final String PVP_AREAS_PATH = "spawn.pvp-areas";
    /**
     * Two PvP areas join one combat zone when every axis has at most this many empty blocks
     * between them; e.g. maxX 10 and minX 14 leave 11..13, a gap of 3, so they merge.
     */
    private static final int PVP_AREA_MERGE_GAP_BLOCKS = 3;
    /**
     * A combat-tagged move is blocked once it ends this many blocks or fewer from the edge of its
     * volume, with 0 being the edge block itself.
     */
    private static final int COMBAT_WALL_BUFFER_BLOCKS = 1;
    /**
     * The glass wall is this many blocks tall, starting at the player's foot block.
     */
    private static final int COMBAT_WALL_HEIGHT = 3;
    /**
     * Offsets run from -1 to 1, so the wall is three blocks wide.
     */
    private static final int COMBAT_WALL_HALF_WIDTH = 1;

    private final LifestealEssentialsPlugin plugin;
    private final int delaySeconds;
    private final boolean cancelOnMove;
    private final String actionbarTemplate;
    private final String combatActionbarTemplate;
    private final String pvpEnabledTitle;
    private final String pvpEnabledSubtitle;
    private final String pvpEnabledActionbar;
    private final String pvpEnabledChat;
    private final String pvpDisabledTitle;
    private final String pvpDisabledSubtitle;
    private final String pvpDisabledActionbar;
    private final String pvpDisabledChat;
    private final int pvpTitleFadeIn;
    private final int pvpTitleStay;
    private final int pvpTitleFadeOut;
    private final Sound zoneTransitionSound;
    private final float zoneTransitionSoundVolume;
    private final float zoneTransitionSoundPitch;
    private final long spawnDayTimeTicks;
    private final long combatCooldownMillis;

    /**
     * At most one countdown task per player UUID; cancelPending is the one path that removes an
     * entry and stops its task.
     */
    private final Map<UUID, PendingTeleport> pendingTeleports = new ConcurrentHashMap<>();
    /**
     * Corner picks are held in memory per player and per area kind; they are never written to the
     * data file.
     */
    private final Map<UUID, Location> spawnPos1Selections = new ConcurrentHashMap<>();
    private final Map<UUID, Location> spawnPos2Selections = new ConcurrentHashMap<>();
    private final Map<UUID, Location> pvpPos1Selections = new ConcurrentHashMap<>();
    private final Map<UUID, Location> pvpPos2Selections = new ConcurrentHashMap<>();
    /**
     * Keyed by the normalized area name, so creating an area with an existing name replaces it.
     */
    private final Map<String, CuboidArea> spawnAreas = new ConcurrentHashMap<>();
    private final Map<String, CuboidArea> pvpAreas = new ConcurrentHashMap<>();
    /**
     * Players whose client time this class has overridden; only these get resetPlayerTime, so
     * times set elsewhere are left alone.
     */
    private final Set<UUID> forcedDayPlayers = ConcurrentHashMap.newKeySet();
    private final CooldownUtil combatCooldown = new CooldownUtil();
    /**
     * Epoch millis of the last wall shown per player, used to send at most one wall each 250 ms.
     */
    private final Map<UUID, Long> lastCombatWall = new ConcurrentHashMap<>();
    /**
     * Last zone state per player; with no entry, the first sync inside spawn always counts as a
     * change and is announced.
     */
    private final Map<UUID, PvpTitleState> lastPvpTitleState = new ConcurrentHashMap<>();

    /**
     * Can be null while serializedSpawnLocation still holds a value, when the spawn's world is not
     * loaded; resolveSpawnLocation fills it later.
     */
    private Location spawnLocation;
    private String serializedSpawnLocation = "";

    /**
     * Reads settings once and clamps them: the delay is at least 1 second, title timings are at
     * least 0, day time stays in 0..23999, and the combat cooldown is seconds times 1000 with a
     * floor of 0, which turns combat tagging off. An unknown sound name falls back to the note
     * block pling.
     */
    public SpawnManager(LifestealEssentialsPlugin plugin, FileConfiguration cfg) {
        this.plugin = plugin;
        this.delaySeconds = Math.max(1, cfg.getInt("teleport-delay-seconds", 5));
        this.cancelOnMove = cfg.getBoolean("cancel-on-move", true);
        this.actionbarTemplate = cfg.getString(
                "actionbar-countdown",
                "&b&lSPAWN &7| Teleporting in &b%seconds% &7seconds &8[&7Do not move&8]"
        );
        this.combatActionbarTemplate = cfg.getString(
                "combat.actionbar",
                "&cCombat &8• &7Cooldown: &c%seconds%s"
        );
        this.pvpEnabledTitle = cfg.getString("zone-feedback.warzone.title", "&c⚔ Warzone ⚔");
        this.pvpEnabledSubtitle = cfg.getString("zone-feedback.warzone.subtitle", "&fPvP: &aON");
        this.pvpEnabledActionbar = cfg.getString("zone-feedback.warzone.actionbar", "&c⚔ &fYou entered Warzone!");
        this.pvpEnabledChat = cfg.getString("zone-feedback.warzone.chat", "&c⚔ &fYou entered Warzone!");
        this.pvpDisabledTitle = cfg.getString("zone-feedback.safezone.title", "&a☘ Spawn ☘");
        this.pvpDisabledSubtitle = cfg.getString("zone-feedback.safezone.subtitle", "&fPvP: &cOFF");
        this.pvpDisabledActionbar = cfg.getString("zone-feedback.safezone.actionbar", "&a☘ &fYou entered Safezone!");
        this.pvpDisabledChat = cfg.getString("zone-feedback.safezone.chat", "&a☘ &fYou entered Safezone!");
        this.pvpTitleFadeIn = Math.max(0, cfg.getInt("pvp-title.timing.fade-in-ticks", 5));
        this.pvpTitleStay = Math.max(0, cfg.getInt("pvp-title.timing.stay-ticks", 30));
        this.pvpTitleFadeOut = Math.max(0, cfg.getInt("pvp-title.timing.fade-out-ticks", 10));
        this.zoneTransitionSound = resolveSound(cfg.getString("zone-feedback.sound.name", "BLOCK_NOTE_BLOCK_PLING"), Sound.BLOCK_NOTE_BLOCK_PLING);
        this.zoneTransitionSoundVolume = (float) cfg.getDouble("zone-feedback.sound.volume", 1.0);
        this.zoneTransitionSoundPitch = (float) cfg.getDouble("zone-feedback.sound.pitch", 1.4);
        this.spawnDayTimeTicks = Math.max(0L, Math.min(23999L, cfg.getLong("spawn-day-time-ticks", 1000L)));
        this.combatCooldownMillis = Math.max(0L, cfg.getLong("pvp-combat-cooldown-seconds", 10L) * 1000L);
    }

    /**
     * Replaces the in-memory spawn and both area maps with the file's contents. Keeping the raw
     * string lets a spawn in a world that loads later still resolve.
     */
    public void load() {
        FileConfiguration data = plugin.getDataManager().getDataFile(DATA_FILE);
        serializedSpawnLocation = data.getString(SPAWN_PATH, "");
        spawnLocation = LocationSerializer.deserialize(serializedSpawnLocation);
        spawnAreas.clear();
        pvpAreas.clear();
        loadAreas(data, SPAWN_AREAS_PATH, spawnAreas);
        loadAreas(data, PVP_AREAS_PATH, pvpAreas);
    }

    /**
     * Stores a clone, so later changes to the caller's Location do not move the spawn, then saves
     * right away.
     */
    public boolean setSpawn(Location location) {
        if (location == null || location.getWorld() == null) return false;
        this.spawnLocation = location.clone();
        this.serializedSpawnLocation = LocationSerializer.serialize(spawnLocation);
        saveAsync();
        return true;
    }

    public LifestealEssentialsPlugin getPlugin() {
        return plugin;
    }

    /**
     * Starts a countdown that ends in a spawn teleport. The timer runs every 20 ticks with no
     * initial delay, and each run checks, in order, that the player is online, has not left the
     * start block and is not in combat. With a 5-second delay the action bar shows 5, 4, 3, 2 and
     * 1 on runs one to five, and the sixth run teleports. IN_COMBAT is returned before the spawn
     * is looked at.
     */
    public TeleportResult requestTeleport(Player player) {
        if (isInCombat(player)) {
            return TeleportResult.IN_COMBAT;
        }

        Location currentSpawn = resolveSpawnLocation();
        if (currentSpawn == null || currentSpawn.getWorld() == null) {
            // A stored but unresolvable spawn means its world is not loaded
            if (serializedSpawnLocation != null && !serializedSpawnLocation.isBlank()) {
                return TeleportResult.SPAWN_WORLD_UNAVAILABLE;
            }
            return TeleportResult.SPAWN_NOT_SET;
        }

        // Cancels any earlier request first, so a player never has two timers; its message is sent
        // only if a request existed.
        cancelPending(player.getUniqueId(), "<red>Previous spawn teleport request replaced.");

        // Movement is checked against this block, not the previous tick, so small steps that end
        // in another block still count.
        final Location start = player.getLocation().clone();
        // A one-element array lets the lambda count down a value it cannot reassign.
        final int[] secondsLeft = {delaySeconds};

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                cancelPending(player.getUniqueId(), null);
                return;
            }

            if (cancelOnMove && movedBlock(start, player.getLocation())) {
                cancelPending(player.getUniqueId(), "<red>Spawn teleport cancelled because you moved.");
                return;
            }

            if (isInCombat(player)) {
                cancelPending(player.getUniqueId(), "<red>Spawn teleport cancelled: you are in combat.");
                return;
            }

            if (secondsLeft[0] <= 0) {
                // Removes and cancels this task before teleporting, so the timer stops even when
                // the teleport then fails.
                cancelPending(player.getUniqueId(), null);
                if (!hasSpawnLocation()) {
                    ColorUtil.send(player, "<red>Spawn is not set.");
                    return;
                }

                if (!teleportToSpawn(player, PlayerTeleportEvent.TeleportCause.COMMAND)) {
                    ColorUtil.send(player, "<red>Teleport failed. Another plugin may be blocking cross-world teleports.");
                    return;
                }

                ColorUtil.send(player, "<green>Teleported to spawn.");
                TeleportSoundUtil.playTeleportSuccess(player);
                return;
            }

            player.sendActionBar(ColorUtil.mm(actionbarTemplate.replace("%seconds%", String.valueOf(secondsLeft[0]))));
            TeleportSoundUtil.playCountdownTick(player);
            secondsLeft[0]--;
        }, 0L, 20L);

        // The entry is stored after the task is scheduled; the first run happens no sooner than
        // the next tick, when the entry is already present.
        pendingTeleports.put(player.getUniqueId(), new PendingTeleport(task));
        return TeleportResult.OK;
    }

    /**
     * Called from move events, so a block change cancels at once rather than waiting for the next
     * once-a-second timer run.
     */
    public void cancelOnMove(Player player, Location from, Location to) {
        if (!cancelOnMove || from == null || to == null) return;
        if (!pendingTeleports.containsKey(player.getUniqueId())) return;
        if (movedBlock(from, to)) {
            cancelPending(player.getUniqueId(), "<red>Spawn teleport cancelled because you moved.");
        }
    }

    /**
     * Drops every piece of per-player state except the corner selections.
     */
    public void handleQuit(Player player) {
        cancelPending(player.getUniqueId(), null);
        clearSpawnAreaTime(player);
        clearCombat(player);
        lastCombatWall.remove(player.getUniqueId());
        lastPvpTitleState.remove(player.getUniqueId());
    }

    /**
     * Iterating a ConcurrentHashMap's key set while cancelPending removes entries is allowed and
     * throws no ConcurrentModificationException.
     */
    public void cancelAll(String reason) {
        for (UUID uuid : pendingTeleports.keySet()) {
            cancelPending(uuid, reason);
        }
    }

    /**
     * Sets a fixed client time (relative false, so the client clock does not advance) while the
     * player stands in a spawn area, and resets it on leaving only if this class set it. A null or
     * world-less location counts as leaving.
     */
    public void syncSpawnAreaTime(Player player, Location location) {
        if (player == null || location == null || location.getWorld() == null) {
            clearSpawnAreaTime(player);
            return;
        }

        boolean inSpawnArea = isInsideSpawnArea(location);
        UUID playerId = player.getUniqueId();

        if (inSpawnArea) {
            forcedDayPlayers.add(playerId);
            player.setPlayerTime(spawnDayTimeTicks, false);
            return;
        }

        if (forcedDayPlayers.remove(playerId)) {
            player.resetPlayerTime();
        }
    }

    public void clearSpawnAreaTime(Player player) {
        if (player == null) return;

        if (forcedDayPlayers.remove(player.getUniqueId())) {
            player.resetPlayerTime();
        }
    }

    /**
     * Copies the set before iterating; players who are offline are still removed, just without a
     * reset.
     */
    public void clearAllSpawnAreaTime() {
        for (UUID playerId : new ArrayList<>(forcedDayPlayers)) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.resetPlayerTime();
            }
            forcedDayPlayers.remove(playerId);
        }
    }

    /**
     * Each selection stores a clone of the player's current location, so the player's later
     * movement does not change it.
     */
    public boolean setSpawnPos1(Player player) {
        if (player == null) return false;
        spawnPos1Selections.put(player.getUniqueId(), player.getLocation().clone());
        return true;
    }

    public boolean setSpawnPos2(Player player) {
        if (player == null) return false;
        spawnPos2Selections.put(player.getUniqueId(), player.getLocation().clone());
        return true;
    }

    public boolean setPvpPos1(Player player) {
        if (player == null) return false;
        pvpPos1Selections.put(player.getUniqueId(), player.getLocation().clone());
        return true;
    }

    public boolean setPvpPos2(Player player) {
        if (player == null) return false;
        pvpPos2Selections.put(player.getUniqueId(), player.getLocation().clone());
        return true;
    }

    public CreateAreaResult createSpawnArea(Player player, String name) {
        return createArea(player, name, false);
    }

    public CreateAreaResult createPvpArea(Player player, String name) {
        return createArea(player, name, true);
    }

    public DeleteAreaResult deleteSpawnArea(String name) {
        return deleteArea(name, false);
    }

    public DeleteAreaResult deletePvpArea(String name) {
        return deleteArea(name, true);
    }

    public List<String> getSpawnAreaNames() {
        return new ArrayList<>(spawnAreas.keySet());
    }

    public List<String> getPvpAreaNames() {
        return new ArrayList<>(pvpAreas.keySet());
    }

    /**
     * True if any spawn area contains the location's block, inclusive of edges.
     */
    public boolean isInsideSpawnArea(Location location) {
        if (location == null || location.getWorld() == null) return false;
        for (CuboidArea area : spawnAreas.values()) {
            if (area.contains(location)) return true;
        }
        return false;
    }

    /**
     * Goes through the merged zones, so a point inside a bridge between two nearby PvP areas
     * counts as PvP even though it is in no stored area.
     */
    public boolean isInsidePvpArea(Location location) {
        if (location == null || location.getWorld() == null) return false;
        return resolveCombatZone(location) != null;
    }

    /**
     * Like isInsidePvpArea but ignores Y, so any height above or below a zone volume matches.
     */
    public boolean isInsidePvpAreaHorizontally(Location location) {
        if (location == null || location.getWorld() == null) return false;
        for (CombatZone zone : mergedCombatZones()) {
            if (zone.containsHorizontally(location)) return true;
        }
        return false;
    }

    /**
     * Zones are rebuilt from pvpAreas on every call, so areas added or deleted take effect at
     * once; the first zone in list order that contains the point wins.
     */
    private CombatZone resolveCombatZone(Location location) {
        if (location == null || location.getWorld() == null) return null;
        for (CombatZone zone : mergedCombatZones()) {
            if (zone.contains(location)) return zone;
        }
        return null;
    }

    /**
     * Does nothing when the cooldown is 0, so with combat disabled no player is ever tagged.
     */
    public void tagCombat(Player player) {
        if (player == null || combatCooldownMillis <= 0L) return;
        combatCooldown.set(player.getUniqueId(), combatCooldownMillis);
    }

    public boolean isInCombat(Player player) {
        if (player == null) return false;
        return combatCooldown.isOnCooldown(player.getUniqueId());
    }

    public void clearCombat(Player player) {
        if (player == null) return;
        combatCooldown.clear(player.getUniqueId());
    }

    /**
     * Shows the remaining combat time rounded up to whole seconds, so 1500 ms shows 2 and 1 ms
     * shows 1; nothing is sent when combat is off, the template is blank, or no time is left.
     */
    public void syncCombatActionbar(Player player) {
        if (player == null || !player.isOnline() || combatCooldownMillis <= 0L) return;
        if (combatActionbarTemplate == null || combatActionbarTemplate.isBlank()) return;

        if (!isInCombat(player)) return;
        long remainingMillis = combatCooldown.getRemainingMillis(player.getUniqueId());
        if (remainingMillis <= 0L) return;

        long seconds = (long) Math.ceil(remainingMillis / 1000.0D);
        player.sendActionBar(ColorUtil.mm(combatActionbarTemplate.replace("%seconds%", String.valueOf(seconds))));
    }

    /**
     * put returns the earlier state, so comparing it with the new one finds a transition in one
     * map operation. A change to OUTSIDE_SPAWN is recorded but shows nothing, so coming back into
     * spawn is announced again.
     */
    public void syncPvpTitle(Player player, Location location) {
        if (player == null || location == null || location.getWorld() == null) return;

        PvpTitleState next = resolvePvpTitleState(location);
        UUID playerId = player.getUniqueId();
        PvpTitleState prev = lastPvpTitleState.put(playerId, next);
        // Only announce actual zone transitions
        if (next == prev) return;

        if (next == PvpTitleState.PVP_ENABLED) {
            sendZoneFeedback(player, pvpEnabledTitle, pvpEnabledSubtitle, pvpEnabledActionbar, pvpEnabledChat);
        } else if (next == PvpTitleState.PVP_DISABLED) {
            sendZoneFeedback(player, pvpDisabledTitle, pvpDisabledSubtitle, pvpDisabledActionbar, pvpDisabledChat);
        }
    }

    /**
     * sendTitle takes strings, so the MiniMessage output is turned into legacy section-coded text
     * first. The title and sound are always sent, while the action bar and chat line are skipped
     * when blank.
     */
    private void sendZoneFeedback(Player player, String title, String subtitle, String actionbar, String chatLine) {
        if (player == null || !player.isOnline()) return;
        player.sendTitle(
                LEGACY.serialize(ColorUtil.mm(title == null ? "" : title)),
                LEGACY.serialize(ColorUtil.mm(subtitle == null ? "" : subtitle)),
                pvpTitleFadeIn,
                pvpTitleStay,
                pvpTitleFadeOut
        );
        if (actionbar != null && !actionbar.isBlank()) {
            player.sendActionBar(ColorUtil.mm(actionbar));
        }
        if (chatLine != null && !chatLine.isBlank()) {
            player.sendMessage(ColorUtil.mm(chatLine));
        }
        player.playSound(player.getLocation(), zoneTransitionSound, zoneTransitionSoundVolume, zoneTransitionSoundPitch);
    }

    /**
     * Decides whether a move by a combat-tagged player must be cancelled. Moves across worlds, by
     * untagged players, or starting outside every combat zone are allowed. Within a zone, a move
     * is blocked only when it stays in one volume, gets closer to its edge and ends within the
     * buffer. A move that leaves the zone is blocked only when it lands in a spawn area outside
     * that zone.
     */
    public boolean shouldBlockPvpExit(Player player, Location from, Location to) {
        if (player == null || from == null || to == null) return false;
        if (from.getWorld() == null || to.getWorld() == null || from.getWorld() != to.getWorld()) return false;
        if (!isInCombat(player)) return false;

        CombatZone combatZone = resolveCombatZone(from);
        if (combatZone == null) return false;

        if (combatZone.contains(to)) {
            // Still inside the zone: block moves that approach the edge of the same volume, unless the zone goes on past it
            CuboidArea fromVolume = combatZone.resolveVolume(from);
            CuboidArea toVolume = combatZone.resolveVolume(to);
            // Moving from one volume into another, such as from an area into a bridge, is never
            // blocked here.
            if (fromVolume == null || toVolume == null || !fromVolume.sameBounds(toVolume)) return false;

            int fromDistance = fromVolume.distanceToBoundaryBlocks(from);
            int toDistance = toVolume.distanceToBoundaryBlocks(to);
            if (fromDistance < 0 || toDistance < 0) return false;

            // Probes one block beyond the edge along the direction of travel. Example: a volume
            // spanning x 0..20, from x=2 (distance 2) to x=1 (distance 1); the probe is x = 1 - 2
            // = -1. If that is outside the zone the move is blocked, but if another volume covers
            // x=-1 the zone goes on and the move is allowed.
            Location pastEdge = to.clone().add(Integer.compare(to.getBlockX(), from.getBlockX()) * (toDistance + 1), 0,
                    Integer.compare(to.getBlockZ(), from.getBlockZ()) * (toDistance + 1));
            return toDistance <= COMBAT_WALL_BUFFER_BLOCKS && toDistance < fromDistance && !combatZone.contains(pastEdge);
        }

        // Leaving the zone into ground outside every spawn area is allowed; only a step into the
        // safe part of spawn is stopped.
        if (!isInsideSpawnArea(to)) return false;
        return !combatZone.contains(to);
    }

    /**
     * Shows a 3x3 red glass wall just past the edge of the player's volume, to the player alone,
     * and puts the real blocks back 20 ticks later. Calls closer than 250 ms apart, and moves that
     * stay in the same X and Z block, show nothing.
     */
    public void showCombatWall(Player player, Location from, Location to) {
        if (player == null || from == null || to == null || !player.isOnline()) return;
        World world = from.getWorld();
        if (world == null || to.getWorld() != world) return;

        long now = System.currentTimeMillis();
        Long last = lastCombatWall.get(player.getUniqueId());
        if (last != null && now - last < 250L) return;
        lastCombatWall.put(player.getUniqueId(), now);

        int fromX = from.getBlockX();
        int fromY = from.getBlockY();
        int fromZ = from.getBlockZ();
        int toX = to.getBlockX();
        int toZ = to.getBlockZ();
        int dx = Integer.compare(toX, fromX);
        int dz = Integer.compare(toZ, fromZ);
        if (dx == 0 && dz == 0) return;

        CombatZone combatZone = resolveCombatZone(from);
        if (combatZone == null) return;
        // The from volume is preferred; the to volume is used only when from lies in no volume.
        CuboidArea pvpArea = combatZone.resolveVolume(from);
        if (pvpArea == null) pvpArea = combatZone.resolveVolume(to);
        if (pvpArea == null) return;

        int height = COMBAT_WALL_HEIGHT;
        int halfWidth = COMBAT_WALL_HALF_WIDTH;
        List<Location> wall = new ArrayList<>();

        // The wall's centre is the target column clamped into the volume, so it stays in line with
        // the area even when the player has stepped past it.
        int centerX = clamp(toX, pvpArea.minX(), pvpArea.maxX());
        int centerZ = clamp(toZ, pvpArea.minZ(), pvpArea.maxZ());
        boolean useXPlane;
        int wallX = 0;
        int wallZ = 0;
        // Example: for a volume spanning x 0..20 and toX 21, the wall stands on the plane x=21 and
        // runs along Z around centerZ.
        if (toX > pvpArea.maxX()) {
            useXPlane = true;
            wallX = pvpArea.maxX() + 1;
        } else if (toX < pvpArea.minX()) {
            useXPlane = true;
            wallX = pvpArea.minX() - 1;
        } else if (toZ > pvpArea.maxZ()) {
            useXPlane = false;
            wallZ = pvpArea.maxZ() + 1;
        } else if (toZ < pvpArea.minZ()) {
            useXPlane = false;
            wallZ = pvpArea.minZ() - 1;
        } else {
            // Target is still inside the area: pick the wall side from the dominant movement axis
            if (Math.abs(toX - fromX) >= Math.abs(toZ - fromZ)) {
                useXPlane = true;
                wallX = dx >= 0 ? pvpArea.maxX() + 1 : pvpArea.minX() - 1;
            } else {
                useXPlane = false;
                wallZ = dz >= 0 ? pvpArea.maxZ() + 1 : pvpArea.minZ() - 1;
            }
        }

        if (useXPlane) {
            for (int y = 0; y < height; y++) {
                for (int offset = -halfWidth; offset <= halfWidth; offset++) {
                    wall.add(new Location(world, wallX, fromY + y, centerZ + offset));
                }
            }
        } else {
            for (int y = 0; y < height; y++) {
                for (int offset = -halfWidth; offset <= halfWidth; offset++) {
                    wall.add(new Location(world, centerX + offset, fromY + y, wallZ));
                }
            }
        }

        // sendBlockChange changes only what this client sees; the server's blocks stay as they
        // are.
        BlockData wallData = Material.RED_STAINED_GLASS.createBlockData();

        for (Location loc : wall) {
            player.sendBlockChange(loc, wallData);
        }

        // Restore the real blocks client-side after a second
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            for (Location loc : wall) {
                player.sendBlockChange(loc, loc.getBlock().getBlockData());
            }
        }, 20L);
    }

    /**
     * Outside spawn areas every material is allowed; inside them only chests, trapped chests and
     * ender chests are.
     */
    public boolean canInteractInSpawn(Location location, Material material) {
        if (!isInsideSpawnArea(location)) return true;
        return material == Material.CHEST
                || material == Material.TRAPPED_CHEST
                || material == Material.ENDER_CHEST;
    }

    /**
     * Returns a clone, or null when the spawn is unset or its world is not loaded.
     */
    public Location getSpawnLocation() {
        Location resolved = resolveSpawnLocation();
        return resolved == null ? null : resolved.clone();
    }

    public boolean hasSpawnLocation() {
        Location resolved = resolveSpawnLocation();
        return resolved != null && resolved.getWorld() != null;
    }

    /**
     * Tries the given cause, then PLUGIN, then UNKNOWN, skipping any that equal the given cause,
     * and last a console tp command. After success the time and zone title are synced to the
     * target at once, without waiting for a move event.
     */
    public boolean teleportToSpawn(Player player, PlayerTeleportEvent.TeleportCause preferredCause) {
        if (player == null || !player.isOnline()) return false;

        Location target = resolveSpawnLocation();
        if (target == null || target.getWorld() == null) return false;

        boolean teleported = tryTeleport(player, target, preferredCause);

        if (!teleported && preferredCause != PlayerTeleportEvent.TeleportCause.PLUGIN) {
            teleported = tryTeleport(player, target, PlayerTeleportEvent.TeleportCause.PLUGIN);
        }

        if (!teleported && preferredCause != PlayerTeleportEvent.TeleportCause.UNKNOWN) {
            teleported = tryTeleport(player, target, PlayerTeleportEvent.TeleportCause.UNKNOWN);
        }

        if (!teleported) {
            teleported = tryConsoleTeleport(player, target);
        }

        if (teleported) {
            syncSpawnAreaTime(player, target);
            syncPvpTitle(player, target);
        }

        return teleported;
    }

    /**
     * Removing first means a second call for the same UUID finds nothing and sends no duplicate
     * message. A null or blank message cancels silently.
     */
    private void cancelPending(UUID uuid, String message) {
        PendingTeleport pending = pendingTeleports.remove(uuid);
        if (pending == null) return;
        pending.task.cancel();
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline() && message != null && !message.isBlank()) {
            ColorUtil.send(player, message);
        }
    }

    /**
     * Compares worlds by identity and block coordinates only, so turning the head or moving inside
     * one block does not count.
     */
    private boolean movedBlock(Location a, Location b) {
        return a.getWorld() != b.getWorld()
                || a.getBlockX() != b.getBlockX()
                || a.getBlockY() != b.getBlockY()
                || a.getBlockZ() != b.getBlockZ();
    }

    /**
     * The snapshot is built on the calling thread from current state, copied into the live data
     * file so later reads of it see the change, and then passed to the data manager's async save.
     */
    private void saveAsync() {
        YamlConfiguration snapshot = buildSnapshot();
        FileConfiguration live = plugin.getDataManager().getDataFile(DATA_FILE);
        copySnapshotToLive(live, snapshot);
        plugin.getDataManager().saveAsync(DATA_FILE, snapshot);
    }

    /**
     * Checks run in this order: player, raw name, normalized name, both corners set, same world,
     * then for PvP areas containment in a spawn area. The selections stay in place after creation,
     * so the same corners can be used again.
     */
    private CreateAreaResult createArea(Player player, String name, boolean pvpArea) {
        if (player == null) return CreateAreaResult.INVALID_SELECTION;
        if (name == null || name.isBlank()) return CreateAreaResult.INVALID_NAME;

        String normalizedName = normalizeAreaName(name);
        if (normalizedName.isBlank()) return CreateAreaResult.INVALID_NAME;

        Map<UUID, Location> pos1Map = pvpArea ? pvpPos1Selections : spawnPos1Selections;
        Map<UUID, Location> pos2Map = pvpArea ? pvpPos2Selections : spawnPos2Selections;

        Location pos1 = pos1Map.get(player.getUniqueId());
        Location pos2 = pos2Map.get(player.getUniqueId());
        if (pos1 == null || pos2 == null || pos1.getWorld() == null || pos2.getWorld() == null) {
            return CreateAreaResult.MISSING_POSITIONS;
        }
        if (!pos1.getWorld().equals(pos2.getWorld())) {
            return CreateAreaResult.DIFFERENT_WORLDS;
        }

        CuboidArea area = CuboidArea.from(normalizedName, pos1, pos2);
        if (area == null) return CreateAreaResult.INVALID_SELECTION;

        // The PvP cuboid must fit inside one spawn area; lying across two touching spawn areas
        // fails.
        if (pvpArea && !isInsideAnySpawnArea(area)) {
            return CreateAreaResult.PVP_NOT_INSIDE_SPAWN;
        }

        if (pvpArea) {
            pvpAreas.put(normalizedName, area);
        } else {
            spawnAreas.put(normalizedName, area);
        }

        saveAsync();
        return CreateAreaResult.CREATED;
    }

    /**
     * Names are normalized the same way as on creation, so "Main Spawn" deletes "main_spawn".
     */
    private DeleteAreaResult deleteArea(String name, boolean pvpArea) {
        if (name == null || name.isBlank()) return DeleteAreaResult.INVALID_NAME;

        String normalizedName = normalizeAreaName(name);
        if (normalizedName.isBlank()) return DeleteAreaResult.INVALID_NAME;
        Map<String, CuboidArea> areas = pvpArea ? pvpAreas : spawnAreas;
        CuboidArea removed = areas.remove(normalizedName);
        if (removed == null) return DeleteAreaResult.NOT_FOUND;
        saveAsync();
        return DeleteAreaResult.DELETED;
    }

    private boolean isInsideAnySpawnArea(CuboidArea target) {
        for (CuboidArea spawnArea : spawnAreas.values()) {
            if (spawnArea.containsCuboid(target)) return true;
        }
        return false;
    }

    /**
     * Coordinates missing from the file read as 0, entries without a world are skipped, and min
     * and max are swapped back when stored reversed. Keys are normalized, so two keys that
     * normalize alike leave only the later one.
     */
    private void loadAreas(FileConfiguration data, String path, Map<String, CuboidArea> target) {
        ConfigurationSection section = data.getConfigurationSection(path);
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            String world = section.getString(key + ".world", "");
            int minX = section.getInt(key + ".min-x");
            int minY = section.getInt(key + ".min-y");
            int minZ = section.getInt(key + ".min-z");
            int maxX = section.getInt(key + ".max-x");
            int maxY = section.getInt(key + ".max-y");
            int maxZ = section.getInt(key + ".max-z");
            if (world.isBlank()) continue;
            CuboidArea area = new CuboidArea(normalizeAreaName(key), world, Math.min(minX, maxX), Math.min(minY, maxY), Math.min(minZ, maxZ),
                    Math.max(minX, maxX), Math.max(minY, maxY), Math.max(minZ, maxZ));
            if (!area.name().isBlank()) {
                target.put(area.name(), area);
            }
        }
    }

    /**
     * When spawnLocation cannot be serialized, for example because its world is not loaded, the
     * raw string read at load is written back so the stored spawn is kept.
     */
    private YamlConfiguration buildSnapshot() {
        YamlConfiguration snapshot = new YamlConfiguration();
        String serialized = LocationSerializer.serialize(spawnLocation);
        if (serialized == null || serialized.isBlank()) {
            serialized = serializedSpawnLocation;
        }
        snapshot.set(SPAWN_PATH, serialized == null ? "" : serialized);
        writeAreas(snapshot, SPAWN_AREAS_PATH, new ArrayList<>(spawnAreas.values()));
        writeAreas(snapshot, PVP_AREAS_PATH, new ArrayList<>(pvpAreas.values()));
        return snapshot;
    }

    /**
     * Returns a clone of the cached spawn, or re-parses the stored string; once that succeeds the
     * result is cached so later calls skip the parse.
     */
    private Location resolveSpawnLocation() {
        if (spawnLocation != null && spawnLocation.getWorld() != null) {
            return spawnLocation.clone();
        }
        if (serializedSpawnLocation == null || serializedSpawnLocation.isBlank()) {
            return null;
        }

        // Retry deserialization in case the spawn world was loaded later
        Location resolved = LocationSerializer.deserialize(serializedSpawnLocation);
        if (resolved == null || resolved.getWorld() == null) {
            return null;
        }

        spawnLocation = resolved.clone();
        return resolved;
    }

    /**
     * An exception thrown during teleport is logged and treated as a failure so the next fallback
     * in teleportToSpawn still runs.
     */
    private boolean tryTeleport(Player player, Location target, PlayerTeleportEvent.TeleportCause cause) {
        try {
            return player.teleport(target, cause);
        } catch (Exception ex) {
            plugin.getLogger().warning("Spawn teleport failed with cause " + cause + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * Builds a vanilla command such as "execute in <world key> run tp <name> 100.500 64.000
     * -20.250 90.00 0.00". Locale.US keeps the decimal point a dot. The return value is whatever
     * the console dispatcher reports.
     */
    private boolean tryConsoleTeleport(Player player, Location target) {
        if (player == null || target == null || target.getWorld() == null) return false;

        String dimensionKey = target.getWorld().getKey().toString();
        String command = String.format(
                Locale.US,
                "minecraft:execute in %s run tp %s %.3f %.3f %.3f %.2f %.2f",
                dimensionKey,
                player.getName(),
                target.getX(),
                target.getY(),
                target.getZ(),
                target.getYaw(),
                target.getPitch()
        );
        return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    /**
     * Clears every top-level key first, so anything left in the live file that is absent from the
     * snapshot is dropped.
     */
    private void copySnapshotToLive(FileConfiguration live, YamlConfiguration snapshot) {
        for (String key : new ArrayList<>(live.getKeys(false))) {
            live.set(key, null);
        }
        for (String key : snapshot.getKeys(false)) {
            live.set(key, snapshot.get(key));
        }
    }

    /**
     * Clearing the path first means deleted areas vanish from the file instead of lingering beside
     * the rewritten ones.
     */
    private void writeAreas(YamlConfiguration target, String path, List<CuboidArea> areas) {
        target.set(path, null);
        for (CuboidArea area : areas) {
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

    // Groups PvP areas that lie within the merge gap of each other into combat zones
    private List<CombatZone> mergedCombatZones() {
        List<CuboidArea> source = new ArrayList<>(pvpAreas.values());
        List<CombatZone> merged = new ArrayList<>();
        boolean[] visited = new boolean[source.size()];

        for (int i = 0; i < source.size(); i++) {
            if (visited[i]) continue;
            List<CuboidArea> cluster = new ArrayList<>();
            cluster.add(source.get(i));
            visited[i] = true;

            boolean expanded;
            do {
                expanded = false;
                for (int j = 0; j < source.size(); j++) {
                    if (visited[j]) continue;
                    CuboidArea candidate = source.get(j);
                    if (shouldMergeCluster(cluster, candidate)) {
                        cluster.add(candidate);
                        visited[j] = true;
                        expanded = true;
                    }
                }
            } while (expanded);

            merged.add(CombatZone.from(cluster, PVP_AREA_MERGE_GAP_BLOCKS));
        }
        return merged;
    }

    /**
     * A candidate joins when it is close to any one member, not to all of them.
     */
    private boolean shouldMergeCluster(List<CuboidArea> cluster, CuboidArea candidate) {
        for (CuboidArea area : cluster) {
            if (area.shouldMerge(candidate, PVP_AREA_MERGE_GAP_BLOCKS)) {
                return true;
            }
        }
        return false;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Lower-cases, turns spaces into underscores and drops every character other than a-z, 0-9,
     * underscore and hyphen; "Main Spawn!" becomes "main_spawn", and a name of only symbols
     * becomes blank.
     */
    private String normalizeAreaName(String raw) {
        if (raw == null) return "";
        return raw.toLowerCase()
                .replace(' ', '_')
                .replaceAll("[^a-z0-9_\\-]", "");
    }

    /**
     * Trims and upper-cases the name before the enum lookup, so " block_note_block_pling " works;
     * blank or unknown names give the fallback.
     */
    private Sound resolveSound(String raw, Sound fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Sound.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * A PvP area is checked only after spawn-area containment, so a point in a PvP zone but
     * outside every spawn area is OUTSIDE_SPAWN.
     */
    private PvpTitleState resolvePvpTitleState(Location location) {
        if (!isInsideSpawnArea(location)) {
            return PvpTitleState.OUTSIDE_SPAWN;
        }
        if (isInsidePvpArea(location)) {
            return PvpTitleState.PVP_ENABLED;
        }
        return PvpTitleState.PVP_DISABLED;
    }

    public enum TeleportResult {
        OK,
        SPAWN_NOT_SET,
        SPAWN_WORLD_UNAVAILABLE,
        IN_COMBAT
    }

    public enum CreateAreaResult {
        CREATED,
        MISSING_POSITIONS,
        DIFFERENT_WORLDS,
        INVALID_NAME,
        INVALID_SELECTION,
        PVP_NOT_INSIDE_SPAWN
    }

    public enum DeleteAreaResult {
        DELETED,
        NOT_FOUND,
        INVALID_NAME
    }

    private enum PvpTitleState {
        OUTSIDE_SPAWN,
        PVP_ENABLED,
        PVP_DISABLED
    }

    private static final class PendingTeleport {
        private final BukkitTask task;

        private PendingTeleport(BukkitTask task) {
            this.task = task;
        }
    }

    /**
     * Inclusive block bounds with min at or below max on each axis; the world is matched by name,
     * not by World instance.
     */
    private record CuboidArea(String name, String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Takes the world from pos1 and sorts each axis, so the two corners can be chosen in any
         * order.
         */
        private static CuboidArea from(String name, Location pos1, Location pos2) {
            if (name == null || name.isBlank() || pos1 == null || pos2 == null || pos1.getWorld() == null || pos2.getWorld() == null) {
                return null;
            }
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

        /**
         * Inclusive on all six faces, so a cuboid from x 0 to 0 still holds one block column.
         */
        private boolean contains(Location location) {
            if (location == null || location.getWorld() == null) return false;
            if (!world.equals(location.getWorld().getName())) return false;
            int x = location.getBlockX();
            int y = location.getBlockY();
            int z = location.getBlockZ();
            return x >= minX && x <= maxX
                    && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }

        private boolean containsHorizontally(Location location) {
            if (location == null || location.getWorld() == null) return false;
            if (!world.equals(location.getWorld().getName())) return false;
            int x = location.getBlockX();
            int z = location.getBlockZ();
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * True only when other lies fully within these bounds in the same world; equal bounds
         * count.
         */
        private boolean containsCuboid(CuboidArea other) {
            return other != null
                    && world.equals(other.world)
                    && other.minX >= minX
                    && other.maxX <= maxX
                    && other.minY >= minY
                    && other.maxY <= maxY
                    && other.minZ >= minZ
                    && other.maxZ <= maxZ;
        }

        // Horizontal distance to the nearest side, or -1 when outside
        private int distanceToBoundaryBlocks(Location location) {
            // Example: spanning x 0..20 and z 0..10, the point x=3, z=9 gives distX 3 and distZ 1,
            // so the result is 1; a block on any side gives 0.
            if (location == null || location.getWorld() == null || !world.equals(location.getWorld().getName())) return -1;
            int x = location.getBlockX();
            int z = location.getBlockZ();
            if (x < minX || x > maxX || z < minZ || z > maxZ) return -1;
            int distX = Math.min(Math.abs(x - minX), Math.abs(maxX - x));
            int distZ = Math.min(Math.abs(z - minZ), Math.abs(maxZ - z));
            return Math.min(distX, distZ);
        }

        /**
         * Returns the bounding box of both cuboids with this one's name; for another world it
         * returns this unchanged.
         */
        private CuboidArea merge(CuboidArea other) {
            if (other == null || !world.equals(other.world)) return this;
            return new CuboidArea(
                    name,
                    world,
                    Math.min(minX, other.minX),
                    Math.min(minY, other.minY),
                    Math.min(minZ, other.minZ),
                    Math.max(maxX, other.maxX),
                    Math.max(maxY, other.maxY),
                    Math.max(maxZ, other.maxZ)
            );
        }

        /**
         * The gap is checked on all three axes, so two areas stacked far apart in Y do not merge
         * even when their X and Z ranges overlap.
         */
        private boolean shouldMerge(CuboidArea other, int maxGapBlocks) {
            if (other == null || !world.equals(other.world)) return false;
            return axisGap(minX, maxX, other.minX, other.maxX) <= maxGapBlocks
                    && axisGap(minY, maxY, other.minY, other.maxY) <= maxGapBlocks
                    && axisGap(minZ, maxZ, other.minZ, other.maxZ) <= maxGapBlocks;
        }

        /**
         * Counts the empty blocks between two inclusive ranges: 0..10 and 14..20 give 14 - 10 - 1
         * = 3, touching ranges such as 0..10 and 11..20 give 0, and overlapping ranges give 0.
         */
        private static int axisGap(int firstMin, int firstMax, int secondMin, int secondMax) {
            if (firstMax < secondMin) return Math.max(0, secondMin - firstMax - 1);
            if (secondMax < firstMin) return Math.max(0, firstMin - secondMax - 1);
            return 0;
        }

        /**
         * Compares bounds and world but not the name.
         */
        private boolean sameBounds(CuboidArea other) {
            if (other == null) return false;
            return minX == other.minX
                    && minY == other.minY
                    && minZ == other.minZ
                    && maxX == other.maxX
                    && maxY == other.maxY
                    && maxZ == other.maxZ
                    && world.equals(other.world);
        }

        // Builds a volume filling the gap between two nearby areas, or null when none is needed
        private CuboidArea bridgeTo(CuboidArea other, int maxGapBlocks, String bridgeName) {
            // Per axis the bridge takes the overlap when the ranges share blocks, or the empty gap
            // when they do not. Example: x 0..10 and x 14..20, both with y 60..70 and z 0..10,
            // give a bridge spanning x 11..13, y 60..70, z 0..10. With gaps on both X and Z the
            // bridge covers just the corner region between them.
            if (!shouldMerge(other, maxGapBlocks)) return null;

            AxisBridge x = axisBridge(minX, maxX, other.minX, other.maxX);
            AxisBridge y = axisBridge(minY, maxY, other.minY, other.maxY);
            AxisBridge z = axisBridge(minZ, maxZ, other.minZ, other.maxZ);
            if (x == null || y == null || z == null) return null;
            // No axis has an empty gap, so the two cuboids overlap or touch and need no bridge.
            if (!x.requiresBridge && !y.requiresBridge && !z.requiresBridge) return null;

            return new CuboidArea(
                    bridgeName,
                    world,
                    x.min,
                    y.min,
                    z.min,
                    x.max,
                    y.max,
                    z.max
            );
        }

        /**
         * Returns the shared range, flagged as needing no bridge, when the ranges overlap;
         * otherwise the empty range between them, whichever side comes first.
         */
        private static AxisBridge axisBridge(int firstMin, int firstMax, int secondMin, int secondMax) {
            int overlapMin = Math.max(firstMin, secondMin);
            int overlapMax = Math.min(firstMax, secondMax);
            if (overlapMin <= overlapMax) {
                return new AxisBridge(overlapMin, overlapMax, false);
            }

            if (firstMax < secondMin) {
                return separatedAxisBridge(firstMax, secondMin);
            }

            return separatedAxisBridge(secondMax, firstMin);
        }

        /**
         * For touching ranges such as lowerMax 10 and upperMin 11 the gap is 0, and a single
         * coordinate, 11, is returned with no bridge flagged.
         */
        private static AxisBridge separatedAxisBridge(int lowerMax, int upperMin) {
            int gap = Math.max(0, upperMin - lowerMax - 1);
            if (gap > 0) {
                return new AxisBridge(lowerMax + 1, upperMin - 1, true);
            }
            return new AxisBridge(upperMin, upperMin, false);
        }
    }

    /**
     * One axis's bridge range, inclusive, and whether that axis has empty blocks to fill.
     */
    private record AxisBridge(int min, int max, boolean requiresBridge) {
    }

    /**
     * One cluster of PvP areas together with every volume that counts as inside the zone: the
     * areas themselves followed by bridges.
     */
    private record CombatZone(List<CuboidArea> pvpAreas, List<CuboidArea> volumes) {
        private static CombatZone from(List<CuboidArea> pvpAreas, int maxGapBlocks) {
            List<CuboidArea> areaCopies = new ArrayList<>(pvpAreas);
            List<CuboidArea> volumes = new ArrayList<>(areaCopies);
            int bridgeIndex = 0;

            for (int i = 0; i < areaCopies.size(); i++) {
                CuboidArea first = areaCopies.get(i);
                for (int j = i + 1; j < areaCopies.size(); j++) {
                    CuboidArea second = areaCopies.get(j);
                    // Every pair in the cluster is tried once; the index grows for each pair,
                    // including pairs that give no bridge, so bridge numbers can skip.
                    CuboidArea bridge = first.bridgeTo(second, maxGapBlocks, first.name() + "_bridge_" + bridgeIndex++);
                    if (bridge != null) {
                        volumes.add(bridge);
                    }
                }
            }

            // Volumes list the original areas before the bridges, so resolveVolume prefers a real
            // area when a point lies in both.
            return new CombatZone(areaCopies, volumes);
        }

        private boolean contains(Location location) {
            for (CuboidArea volume : volumes) {
                if (volume.contains(location)) return true;
            }
            return false;
        }

        private boolean containsHorizontally(Location location) {
            for (CuboidArea volume : volumes) {
                if (volume.containsHorizontally(location)) return true;
            }
            return false;
        }

        /**
         * Returns the first volume in list order that holds the point, or null.
         */
        private CuboidArea resolveVolume(Location location) {
            for (CuboidArea volume : volumes) {
                if (volume.contains(location)) return volume;
            }
            return null;
        }
    }
}
