/*
 * Keeps the packet-only holograms each player sees in line with the player's position, and feeds
 * player kill counts to the HologramManager. Joins, world changes, teleports and block-level moves
 * ask the manager to refresh that viewer; quitting despawns the viewer's holograms. Main-hand
 * interactions are passed on as possible hologram clicks. Kill counts come from the server's
 * PLAYER_KILLS statistic, read on join and again one tick after each kill.
 */
package com.fenvonix.lifestealessentials.hologram;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps each player's packet holograms in step with where they are, routes clicks, and feeds the kills hologram.
 */
public class HologramListener implements Listener {

    private final HologramManager manager;

    public HologramListener(HologramManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Seeds the manager with the player's lifetime kill statistic before the first refresh, so
        // the kills hologram has a value to show.
        manager.setPlayerKills(player.getUniqueId(), player.getStatistic(Statistic.PLAYER_KILLS));
        manager.refreshViewer(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        manager.despawnViewer(event.getPlayer());
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent event) {
        manager.refreshViewer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // The player is moved after the event: look again on the next tick
        Player player = event.getPlayer();
        // The player is captured now and refreshed on the next tick.
        Bukkit.getScheduler().runTask(plugin(), () -> manager.refreshViewer(player));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Moves inside the same block and world are ignored, so a refresh runs at most once per
        // block crossed rather than on every head turn.
        if (event.getTo() == null || event.getFrom() == null) return;
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()
                && event.getFrom().getWorld() == event.getTo().getWorld()) return;
        Player player = event.getPlayer();
        // Deferred a tick for the same reason as teleports, so the refresh sees the new position.
        Bukkit.getScheduler().runTask(plugin(), () -> manager.refreshViewer(player));
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Air clicks arrive cancelled; holograms are packet-only, so every click is a candidate
        if (event.getHand() != EquipmentSlot.HAND) return;
        manager.handlePotentialClick(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        // No kill is recorded for a death with no player killer or for a player killing
        // themselves.
        if (killer == null || killer.getUniqueId().equals(event.getEntity().getUniqueId())) return;
        // The server counts the kill after the death event: read the statistic on the next tick
        Bukkit.getScheduler().runTask(plugin(), () ->
                manager.setPlayerKills(killer.getUniqueId(), killer.getStatistic(Statistic.PLAYER_KILLS)));
    }

    private LifestealEssentialsPlugin plugin() {
        // The listener keeps no plugin field, so the running plugin instance is looked up each
        // time a task is scheduled.
        return JavaPlugin.getPlugin(LifestealEssentialsPlugin.class);
    }
}
