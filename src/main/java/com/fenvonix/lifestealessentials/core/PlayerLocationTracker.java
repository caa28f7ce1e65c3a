/*
 * Stores each player's last location in the player database when they quit or are kicked, and for
 * every online player when the tracker shuts down. When a returning player joins, it moves them
 * back to that stored location. Each restore runs as a repeating scheduler task per player, held
 * in pendingRestores so that a quit, a kick, a new join or shutdown can cancel it. Each run
 * teleports the player if they are away from the target. The task ends after three runs in a row
 * find them there, or once the attempt limit is passed. start must be called to register the
 * handlers.
 */
package com.fenvonix.lifestealessentials.core;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

public class PlayerLocationTracker implements Listener {

    /**
     * At a 5-tick interval, 120 attempts give a restore about 600 ticks, roughly 30 seconds at 20
     * ticks per second, before it gives up.
     */
    private static final int MAX_RESTORE_ATTEMPTS = 120;
    private static final long RESTORE_RETRY_INTERVAL_TICKS = 5L;
    /**
     * The number of runs in a row that must find the player at the target before the task stops,
     * so a later move by something else still gets corrected.
     */
    private static final int REQUIRED_STABLE_CHECKS = 3;

    private final LifestealEssentialsPlugin plugin;
    private final Map<UUID, BukkitTask> pendingRestores = new ConcurrentHashMap<>();

    public PlayerLocationTracker(LifestealEssentialsPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void shutdown() {
        // Saves first, while players are still online, then cancels pending restores and removes
        // the handlers.
        saveOnlinePlayers();
        for (BukkitTask task : pendingRestores.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        pendingRestores.clear();
        HandlerList.unregisterAll(this);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // First-time players have no stored location to restore.
        if (!player.hasPlayedBefore()) {
            return;
        }

        PlayerDataDatabase database = plugin.getPlayerDataDatabase();
        // With no database, neither restoring nor saving happens.
        if (database == null) {
            return;
        }
        PlayerDataDatabase.StoredLocation storedLocation = database.loadStoredLastLocation(player.getUniqueId());
        if (storedLocation == null) {
            return;
        }

        scheduleRestore(player, storedLocation);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Cancelled before saving so no restore task keeps running for a player who has left.
        cancelPendingRestore(event.getPlayer().getUniqueId());
        savePlayerLocation(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onKick(PlayerKickEvent event) {
        cancelPendingRestore(event.getPlayer().getUniqueId());
        savePlayerLocation(event.getPlayer());
    }

    private void scheduleRestore(Player player, PlayerDataDatabase.StoredLocation storedLocation) {
        // Any restore already scheduled for this player is replaced, not run alongside the new
        // one.
        cancelPendingRestore(player.getUniqueId());

        // Delay so other join handlers/plugins can run first, then replace the current position repeatedly if needed.
        final int[] attempts = {0};
        // One-element arrays give the lambda mutable counters, because captured locals must be
        // effectively final.
        final int[] stableChecks = {0};
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                cancelPendingRestore(player.getUniqueId());
                return;
            }

            attempts[0]++;
            if (attempts[0] > MAX_RESTORE_ATTEMPTS) {
                cancelPendingRestore(player.getUniqueId());
                return;
            }

            // Resolved on every run; while this yields no location or no world, the run only
            // counts as an attempt, so the task ends once the attempt limit is passed.
            Location target = storedLocation.resolve();
            if (target == null || target.getWorld() == null) {
                return;
            }

            // Example: a teleport at tick 1 that lands sets the count to 1, the runs at ticks 6
            // and 11 raise it to 3, and the task ends.
            if (sameLocation(player.getLocation(), target)) {
                stableChecks[0]++;
                if (stableChecks[0] >= REQUIRED_STABLE_CHECKS) {
                    cancelPendingRestore(player.getUniqueId());
                }
                return;
            }

            // The player is away from the target, whether they were never moved or were moved off
            // again, so the streak starts over.
            stableChecks[0] = 0;
            teleport(player, target);
            if (sameLocation(player.getLocation(), target)) {
                stableChecks[0] = 1;
            }
        }, 1L, RESTORE_RETRY_INTERVAL_TICKS);

        // The first run comes one tick after scheduling, so this entry is in the map before the
        // task can cancel itself.
        pendingRestores.put(player.getUniqueId(), task);
    }

    private void saveOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            savePlayerLocation(player);
        }
    }

    private void savePlayerLocation(Player player) {
        if (player == null) {
            return;
        }

        PlayerDataDatabase database = plugin.getPlayerDataDatabase();
        if (database == null) {
            return;
        }

        database.upsertLastLocation(player.getUniqueId(), player.getLocation());
    }

    private void cancelPendingRestore(UUID playerId) {
        BukkitTask task = pendingRestores.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    private boolean sameLocation(Location current, Location target) {
        if (current == null || target == null || current.getWorld() == null || target.getWorld() == null) {
            return false;
        }
        // Different worlds are rejected first because Bukkit's distance methods throw for
        // locations in different worlds.
        if (!current.getWorld().equals(target.getWorld())) {
            return false;
        }

        // A squared distance under 0.01 means within 0.1 blocks; yaw and pitch are ignored.
        return current.distanceSquared(target) < 0.01;
    }

    private boolean teleport(Player player, Location target) {
        // Try a PLUGIN teleport first, then UNKNOWN, and only fall back to a console /tp
        // when both API teleports report failure.
        if (tryTeleport(player, target, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
            return true;
        }

        if (tryTeleport(player, target, PlayerTeleportEvent.TeleportCause.UNKNOWN)) {
            return true;
        }

        return tryConsoleTeleport(player, target);
    }

    private boolean tryTeleport(Player player, Location target, PlayerTeleportEvent.TeleportCause cause) {
        try {
            return player.teleport(target, cause);
        } catch (Exception ex) {
            // Exceptions are logged and reported as a failure, so the next teleport method is
            // still tried.
            plugin.getLogger().warning("[DB] Failed restoring location for " + player.getName() + " with cause " + cause + ": " + ex.getMessage());
            return false;
        }
    }

    private boolean tryConsoleTeleport(Player player, Location target) {
        if (player == null || target == null || target.getWorld() == null) {
            return false;
        }

        // Locale.US keeps a dot as the decimal separator whatever the server's locale; for example
        // x=10.5 becomes 10.500. The world key selects the dimension through execute in.
        String command = String.format(Locale.US,
                "minecraft:execute in %s run tp %s %.3f %.3f %.3f %.2f %.2f",
                target.getWorld().getKey(),
                player.getName(),
                target.getX(),
                target.getY(),
                target.getZ(),
                target.getYaw(),
                target.getPitch());

        // Reports whether the console ran the command, not whether the player moved; the next
        // restore run checks the position.
        return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }
}
