/*
 * Starts and stops the team feature as a plugin module, driven by team.yml. When enabled, it
 * builds a TeamManager, loads saved teams, registers the listener and the /team executor, and
 * schedules a repeating invite cleanup. onDisable undoes this in order: it cancels the timer,
 * cancels invites and pending home teleports, saves synchronously, and then unregisters the
 * listener.
 */
package com.fenvonix.lifestealessentials.team;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.HandlerList;
import org.bukkit.scheduler.BukkitTask;

public class TeamModule extends AbstractModule {

    private TeamManager teamManager;
    private TeamListener teamListener;
    private TeamCommand teamCommand;
    private BukkitTask inviteCleanupTask;
    /**
     * Remembered so onDisable skips all teardown when onEnable returned early and nothing was
     * created.
     */
    private boolean enabledInConfig;

    public TeamModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "team";
    }

    @Override
    protected void onEnable() {
        FileConfiguration cfg = configManager.get("team.yml");
        enabledInConfig = cfg.getBoolean("enabled", true);
        if (!enabledInConfig) {
            return;
        }

        teamManager = new TeamManager(plugin, cfg);
        // Saved teams are loaded before the listener and command are wired up, so both see
        // existing data from their first call.
        teamManager.loadAll();

        teamListener = new TeamListener(teamManager);
        Bukkit.getPluginManager().registerEvents(teamListener, plugin);

        teamCommand = new TeamCommand(plugin, teamManager);
        PluginCommand command = plugin.getCommand("team");
        // getCommand returns null when "team" is not declared in plugin.yml; in that case the
        // executor and completer are simply not attached.
        if (command != null) {
            command.setExecutor(teamCommand);
            command.setTabCompleter(teamCommand);
        }

        // The task runs on the main thread every 100 ticks, about 5 seconds at 20 ticks per
        // second, with the first run after the same delay.
        inviteCleanupTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                teamManager::cleanupExpiredInvites,
                100L,
                100L
        );
    }

    @Override
    protected void onDisable() {
        if (!enabledInConfig) {
            return;
        }

        // The timer is stopped first so that no cleanup runs while the invites are being cancelled
        // and the teams saved.
        if (inviteCleanupTask != null) {
            inviteCleanupTask.cancel();
            inviteCleanupTask = null;
        }

        if (teamManager != null) {
            teamManager.cancelAllInvites();
            teamManager.cancelAllPendingTeleports("<red>Team home teleport cancelled because the module was disabled.");
            // The save runs synchronously so the data is written before the manager reference is
            // dropped.
            teamManager.saveAllSync();
            teamManager = null;
        }

        if (teamListener != null) {
            HandlerList.unregisterAll(teamListener);
            teamListener = null;
        }

        teamCommand = null;
    }

    public TeamManager getTeamManager() {
        return teamManager;
    }
}
