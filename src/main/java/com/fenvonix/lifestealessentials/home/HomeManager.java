/*
 * Stores each player's homes as serialized location strings under "<uuid>.<name>" in a data file.
 * requestTeleport validates a request, then schedules a task that runs once a second, counts down
 * in the action bar and teleports when the count reaches zero. The task stops early if the player
 * goes offline, moves to another block (when configured) or enters combat. Each player has at most
 * one pending task, held in pendingTeleports and removed only through cancelPending. Every write
 * is followed by saveAsync, and the cooldown starts only after a teleport succeeds.
 */
package com.fenvonix.lifestealessentials.home;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.combat.CombatModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;
import com.fenvonix.lifestealessentials.util.CooldownUtil;
import com.fenvonix.lifestealessentials.util.LocationSerializer;
import com.fenvonix.lifestealessentials.util.TeleportSoundUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Player homes: stored in data/homes.yml, reached after a warm-up that moving cancels, then a cooldown.
 */
public class HomeManager {

    private static final String DATA_FILE = "data/homes.yml";
    /** Key of the one unnamed home the commands use. */
    private static final String DEFAULT_HOME = "home";
    /**
     * A name is 1 to 16 letters, digits, underscores or hyphens; anything else is rejected,
     * including a dot, which would split the YAML path.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,16}");
    private static final String PERMISSION = "aiols.home.use";

    private final LifestealEssentialsPlugin plugin;
    private final CooldownUtil cooldown = new CooldownUtil();
    /**
     * Holds at most one countdown task per player; put replaces only after cancelPending has
     * removed the earlier task.
     */
    private final Map<UUID, BukkitTask> pendingTeleports = new ConcurrentHashMap<>();

    public HomeManager(LifestealEssentialsPlugin plugin) {
        this.plugin = plugin;
    }

    public enum Result {
        OK,
        NO_PERMISSION,
        INVALID_NAME,
        RESTRICTED_WORLD,
        NOT_FOUND,
        IN_COMBAT,
        ON_COOLDOWN,
        WORLD_MISSING,
        UNSAFE_LOCATION
    }

    /**
     * Saving under an existing name overwrites that home; this method sets no limit on the number
     * of homes.
     */
    public Result setHome(Player player, String name) {
        if (!player.hasPermission(PERMISSION)) return Result.NO_PERMISSION;
        String key = normalize(name);
        if (key == null) return Result.INVALID_NAME;
        Location location = player.getLocation();
        // A location with no world also counts as restricted, so such a location is never stored.
        if (location.getWorld() == null || isRestrictedWorld(location.getWorld().getName())) {
            return Result.RESTRICTED_WORLD;
        }
        data().set(path(player.getUniqueId(), key), LocationSerializer.serialize(location));
        saveAsync();
        return Result.OK;
    }

    public Result deleteHome(Player player, String name) {
        if (!player.hasPermission(PERMISSION)) return Result.NO_PERMISSION;
        String key = normalize(name);
        if (key == null) return Result.INVALID_NAME;
        String path = path(player.getUniqueId(), key);
        // A home that does not exist returns NOT_FOUND without writing or saving anything.
        if (data().getString(path) == null) return Result.NOT_FOUND;
        removeHome(player.getUniqueId(), key);
        return Result.OK;
    }

    /**
     * Names come back lower-cased as they were stored. A player with no homes gets an immutable
     * empty list; otherwise the caller gets a modifiable copy.
     */
    public List<String> getHomes(Player player) {
        ConfigurationSection section = data().getConfigurationSection(player.getUniqueId().toString());
        return section == null ? List.of() : new ArrayList<>(section.getKeys(false));
    }

    public long getRemainingCooldownMillis(Player player) {
        return cooldown.getRemainingMillis(player.getUniqueId());
    }

    /**
     * Every check runs before any task is started, and OK only means the countdown began, not that
     * the teleport happened.
     */
    public Result requestTeleport(Player player, String name) {
        if (!player.hasPermission(PERMISSION)) return Result.NO_PERMISSION;
        String key = normalize(name);
        if (key == null) return Result.INVALID_NAME;
        if (isInCombat(player)) return Result.IN_COMBAT;
        // The cooldown is only read here; it is set later, after a successful teleport.
        if (cooldown.isOnCooldown(player.getUniqueId())) return Result.ON_COOLDOWN;

        String serialized = data().getString(path(player.getUniqueId(), key));
        if (serialized == null || serialized.isBlank()) return Result.NOT_FOUND;
        Location home = LocationSerializer.deserialize(serialized);
        // A stored home whose world cannot be resolved is deleted as well as reported, so the next
        // request for it returns NOT_FOUND.
        if (home == null || home.getWorld() == null) {
            removeHome(player.getUniqueId(), key);
            return Result.WORLD_MISSING;
        }
        // The blocks are checked only once, here; they may change during the countdown.
        if (!isSafe(home)) return Result.UNSAFE_LOCATION;

        // A new request replaces an earlier pending one and tells the player so.
        cancelPending(player.getUniqueId(), "<red>Previous home teleport request replaced.");

        final Location start = player.getLocation().clone();
        // A one-element array lets the lambda decrement a captured value. With a delay of 5 the
        // task shows 5, 4, 3, 2, 1 at ticks 0, 20, 40, 60 and 80, then teleports on its sixth run
        // at tick 100.
        final int[] secondsLeft = {delaySeconds()};
        // These settings are read once per request, so a config reload does not affect a countdown
        // already running.
        final boolean cancelOnMove = config().getBoolean("homes.cancel-on-move", true);
        final String actionbar = config().getString("homes.actionbar-countdown",
                "&a&lHOME &7| Teleporting in &a%seconds% &7seconds &8[&7Do not move&8]");

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                // If the player went offline, the task is dropped without a message and no
                // cooldown is set.
                cancelPending(player.getUniqueId(), null);
                return;
            }
            if (cancelOnMove && movedBlock(start, player.getLocation())) {
                cancelPending(player.getUniqueId(), "<red>Home teleport cancelled because you moved.");
                return;
            }
            if (isInCombat(player)) {
                cancelPending(player.getUniqueId(), "<red>Home teleport cancelled: you are in combat.");
                return;
            }
            if (secondsLeft[0] <= 0) {
                // The task is removed and cancelled before teleporting, so it cannot run again
                // even if the teleport fails.
                cancelPending(player.getUniqueId(), null);
                // teleport returns false when the move is refused, for example when a listener
                // cancels the event; no cooldown is applied then.
                if (!player.teleport(home, PlayerTeleportEvent.TeleportCause.COMMAND)) {
                    ColorUtil.send(player, "<red>Teleport failed.");
                    return;
                }
                cooldown.set(player.getUniqueId(), cooldownMillis());
                ColorUtil.send(player, "<green>Teleported home.");
                TeleportSoundUtil.playTeleportSuccess(player);
                return;
            }
            // %seconds% is substituted first, and the finished text is then parsed by
            // ColorUtil.mm.
            player.sendActionBar(ColorUtil.mm(actionbar.replace("%seconds%", String.valueOf(secondsLeft[0]))));
            TeleportSoundUtil.playCountdownTick(player);
            secondsLeft[0]--;
        }, 0L, 20L);
        pendingTeleports.put(player.getUniqueId(), task);
        return Result.OK;
    }

    private void cancelPending(UUID uuid, String message) {
        // The task is removed before it is cancelled, so only the first caller cancels it and
        // sends a message; later calls find nothing.
        BukkitTask task = pendingTeleports.remove(uuid);
        if (task == null) return;
        task.cancel();
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline() && message != null) {
            ColorUtil.send(player, message);
        }
    }

    /**
     * Scans the registered modules for CombatModule instances; if none is registered, nobody is
     * treated as in combat.
     */
    private boolean isInCombat(Player player) {
        return plugin.getModuleManager().getModules().stream()
                .filter(m -> m instanceof CombatModule)
                .map(m -> (CombatModule) m)
                .anyMatch(combat -> combat.isInCombat(player.getUniqueId()));
    }

    /** A home is unsafe when the player would be stuck in blocks there or it lies outside the world's height. */
    private boolean isSafe(Location home) {
        // Only the top of the world is checked as a height limit. At or above getMaxHeight the
        // home fails.
        int y = home.getBlockY();
        if (y >= home.getWorld().getMaxHeight()) return false;
        boolean feetBlocked = !home.getBlock().getType().isAir();
        boolean headBlocked = !home.clone().add(0, 1, 0).getBlock().getType().isAir();
        // The home passes unless both blocks are solid; for example, a solid block at the feet
        // with air above still passes.
        return !(feetBlocked && headBlocked);
    }

    /**
     * Compares block coordinates, so turning or small steps within the same block do not cancel;
     * worlds are compared by reference.
     */
    private boolean movedBlock(Location a, Location b) {
        return a.getWorld() != b.getWorld()
                || a.getBlockX() != b.getBlockX()
                || a.getBlockY() != b.getBlockY()
                || a.getBlockZ() != b.getBlockZ();
    }

    private boolean isRestrictedWorld(String worldName) {
        for (String restricted : config().getStringList("homes.restricted-worlds")) {
            if (restricted.equalsIgnoreCase(worldName)) return true;
        }
        return false;
    }

    private int delaySeconds() {
        // The delay is clamped to at least 1 second, so a configured 0 or a negative value still
        // gives one countdown second.
        return Math.max(1, config().getInt("homes.teleport-delay-seconds", 5));
    }

    private long cooldownMillis() {
        // Negative values become 0; the default of 60 seconds gives 60000 ms.
        return Math.max(0L, config().getLong("homes.cooldown-seconds", 60L)) * 1000L;
    }

    private String normalize(String name) {
        // A null name means the default home, so commands given no name use "home".
        if (name == null) return DEFAULT_HOME;
        if (!NAME_PATTERN.matcher(name).matches()) return null;
        // Lower-casing with Locale.ROOT makes "Base" and "base" the same home on any server
        // locale.
        return name.toLowerCase(Locale.ROOT);
    }

    private String path(UUID uuid, String key) {
        return uuid + "." + key;
    }

    private void removeHome(UUID uuid, String key) {
        FileConfiguration data = data();
        data.set(path(uuid, key), null);
        // Drops the player's section once the last home is gone, so empty uuid keys do not stay in
        // the file.
        ConfigurationSection section = data.getConfigurationSection(uuid.toString());
        if (section != null && section.getKeys(false).isEmpty()) {
            data.set(uuid.toString(), null);
        }
        saveAsync();
    }

    private FileConfiguration config() {
        return plugin.getConfigManager().get("config.yml");
    }

    private FileConfiguration data() {
        return plugin.getDataManager().getDataFile(DATA_FILE);
    }

    /**
     * Copies every home into a new YamlConfiguration on the calling thread, and the data manager
     * receives this copy rather than the live data. Only string values one level under each uuid
     * are copied, which is the shape setHome writes.
     */
    private void saveAsync() {
        FileConfiguration live = data();
        YamlConfiguration snapshot = new YamlConfiguration();
        for (String uuid : live.getKeys(false)) {
            ConfigurationSection section = live.getConfigurationSection(uuid);
            if (section == null) continue;
            for (String key : section.getKeys(false)) {
                snapshot.set(uuid + "." + key, section.getString(key));
            }
        }
        plugin.getDataManager().saveAsync(DATA_FILE, snapshot);
    }
}
