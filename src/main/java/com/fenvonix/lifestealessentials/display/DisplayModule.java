/*
 * Loads display.yml when the module starts and, if it is enabled, builds a DisplayManager with the
 * configured render distance, binds the /display command, registers itself for player and chunk
 * events, and starts the manager. When the config disables it, nothing is created and onDisable
 * returns at once. Join, world change, movement and chunk unload events go to the manager so each
 * player's view of displays is refreshed. Movement refreshes are throttled per player through a
 * timestamp map, which is cleared on disable and trimmed on quit and world change.
 */
package com.fenvonix.lifestealessentials.display;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class DisplayModule extends AbstractModule implements Listener {

    private DisplayManager manager;
    private DisplayCommand command;
    private boolean enabledInConfig;
    private long moveRefreshIntervalMillis;
    /**
     * Last movement-triggered refresh per player, in epoch milliseconds; a missing entry means the
     * next block change refreshes at once.
     */
    private final Map<UUID, Long> lastMoveRefreshAt = new HashMap<>();

    public DisplayModule(LifestealEssentialsPlugin plugin) { super(plugin); }

    @Override public String getName() { return "display"; }

    @Override
    protected void onEnable() {
        FileConfiguration cfg = configManager.get("display.yml");
        enabledInConfig = cfg.getBoolean("enabled", true);
        if (!enabledInConfig) return;

        // Ticks become milliseconds at 50 ms per tick: the default 4 gives 200 ms, and a zero or
        // negative value is raised to 1 tick, which gives 50 ms.
        int moveRefreshIntervalTicks = Math.max(1, cfg.getInt("move-refresh-interval-ticks", 4));
        moveRefreshIntervalMillis = Math.max(50L, moveRefreshIntervalTicks * 50L);

        manager = new DisplayManager(plugin, cfg.getDouble("render-distance", 48.0));
        command = new DisplayCommand(manager);
        PluginCommand cmd = plugin.getCommand("display");
        // If the plugin does not declare the command, getCommand returns null and only the command
        // is skipped; the listeners and manager still run.
        if (cmd != null) { cmd.setExecutor(command); cmd.setTabCompleter(command); }
        Bukkit.getPluginManager().registerEvents(this, plugin);
        manager.start();
    }

    @Override
    protected void onDisable() {
        // Mirrors the early return in onEnable, since nothing was registered or created in that
        // case.
        if (!enabledInConfig) return;
        HandlerList.unregisterAll(this);
        if (manager != null) { manager.stop(); manager = null; }
        command = null;
        lastMoveRefreshAt.clear();
    }

    public DisplayManager getManager() { return manager; }

    @EventHandler public void onJoin(PlayerJoinEvent e) { if (manager != null) manager.refreshViewer(e.getPlayer()); }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        lastMoveRefreshAt.remove(e.getPlayer().getUniqueId());
        if (manager != null) manager.despawnViewer(e.getPlayer());
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        // Dropping the timestamp lets the first move in the new world refresh without waiting out
        // the interval.
        lastMoveRefreshAt.remove(e.getPlayer().getUniqueId());
        if (manager != null) manager.refreshViewer(e.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        if (manager == null || e.getTo() == null || e.getFrom() == null) return;

        // Moves that stay inside the same block, such as turning the head or small steps, never
        // trigger a refresh.
        if (e.getFrom().getBlockX() == e.getTo().getBlockX()
            && e.getFrom().getBlockY() == e.getTo().getBlockY()
            && e.getFrom().getBlockZ() == e.getTo().getBlockZ()
            && e.getFrom().getWorld() == e.getTo().getWorld()) return;

        // An arithmetic shift by 4 floor-divides by 16, so block -1 maps to chunk -1 and block 17
        // maps to chunk 1.
        int fromChunkX = e.getFrom().getBlockX() >> 4;
        int fromChunkZ = e.getFrom().getBlockZ() >> 4;
        int toChunkX = e.getTo().getBlockX() >> 4;
        int toChunkZ = e.getTo().getBlockZ() >> 4;
        boolean chunkChanged = fromChunkX != toChunkX || fromChunkZ != toChunkZ || e.getFrom().getWorld() != e.getTo().getWorld();

        long now = System.currentTimeMillis();
        UUID playerId = e.getPlayer().getUniqueId();
        Long lastRefresh = lastMoveRefreshAt.get(playerId);
        // Crossing a chunk or world always refreshes. Otherwise a refresh needs the interval to
        // have passed: with 200 ms and a last refresh at 1000, a move at 1150 is skipped and one
        // at 1200 refreshes.
        if (!chunkChanged && lastRefresh != null && (now - lastRefresh) < moveRefreshIntervalMillis) {
            return;
        }

        lastMoveRefreshAt.put(playerId, now);
        manager.refreshViewer(e.getPlayer());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent e) {
        if (manager != null) manager.onChunkUnload(e.getChunk());
    }
}
