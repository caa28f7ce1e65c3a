/*
 * Ties the spawn feature to the plugin's module lifecycle. onEnable reads spawn.yml and, if
 * enabled, builds one SpawnManager shared by the listener, the command handler and two repeating
 * tasks. onDisable unregisters the listener and cancels both tasks before the manager cancels
 * pending work, clears time state and is dropped.
 */
package com.fenvonix.lifestealessentials.spawn;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.scheduler.BukkitTask;

public class SpawnModule extends AbstractModule {

    private SpawnManager spawnManager;
    private SpawnListener spawnListener;
    private SpawnCommand spawnCommand;
    private BukkitTask spawnTimeSyncTask;
    private BukkitTask combatActionbarTask;
    /**
     * Remembered so onDisable skips teardown when onEnable created nothing.
     */
    private boolean enabledInConfig;

    public SpawnModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "spawn";
    }

    @Override
    protected void onEnable() {
        FileConfiguration cfg = configManager.get("spawn.yml");
        // A missing key counts as enabled.
        enabledInConfig = cfg.getBoolean("enabled", true);
        if (!enabledInConfig) return;

        spawnManager = new SpawnManager(plugin, cfg);
        // Loaded before the listener is registered, so no handler runs against an unloaded
        // manager.
        spawnManager.load();

        spawnListener = new SpawnListener(spawnManager);
        Bukkit.getPluginManager().registerEvents(spawnListener, plugin);

        spawnCommand = new SpawnCommand(spawnManager);

        // One SpawnCommand serves all five commands; names the plugin does not define are skipped
        // in register.
        register("spawn");
        register("setspawn");
        register("set");
        register("spawn-area");
        register("pvp-area");

        // Starts after 20 ticks, then repeats every 40 (two seconds at 20 ticks per second),
        // covering players who stand still and so fire no move events.
        spawnTimeSyncTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (spawnManager == null) return;
            for (Player player : Bukkit.getOnlinePlayers()) {
                spawnManager.syncSpawnAreaTime(player, player.getLocation());
            }
        }, 20L, 40L);

        // Refreshes the combat action bar every 20 ticks, one second at the normal rate.
        combatActionbarTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (spawnManager == null) return;
            for (Player player : Bukkit.getOnlinePlayers()) {
                spawnManager.syncCombatActionbar(player);
            }
        }, 20L, 20L);
    }

    @Override
    protected void onDisable() {
        if (!enabledInConfig) return;

        if (spawnListener != null) {
            HandlerList.unregisterAll(spawnListener);
            spawnListener = null;
        }
        if (spawnTimeSyncTask != null) {
            spawnTimeSyncTask.cancel();
            spawnTimeSyncTask = null;
        }
        if (combatActionbarTask != null) {
            combatActionbarTask.cancel();
            combatActionbarTask = null;
        }
        if (spawnManager != null) {
            // Cancellation runs after the tasks stop, with a message telling affected players why.
            spawnManager.cancelAll("<red>Spawn teleport cancelled because the module was disabled.");
            spawnManager.clearAllSpawnAreaTime();
            spawnManager = null;
        }
        spawnCommand = null;
    }

    private void register(String commandName) {
        PluginCommand command = plugin.getCommand(commandName);
        if (command == null) return;
        command.setExecutor(spawnCommand);
        command.setTabCompleter(spawnCommand);
    }

    /**
     * Null while the module is disabled in config, before enable or after disable.
     */
    public SpawnManager getSpawnManager() {
        return spawnManager;
    }
}
