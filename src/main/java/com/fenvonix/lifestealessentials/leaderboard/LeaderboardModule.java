/*
 * Wires the leaderboard feature into the plugin when leaderboard.yml leaves enabled true, which is
 * the default. It builds the manager, attaches a command handler to the leaderboard command,
 * registers the manager as a listener and then starts it, and disabling undoes this.
 */
package com.fenvonix.lifestealessentials.leaderboard;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.HandlerList;

public class LeaderboardModule extends AbstractModule {
    private LeaderboardManager manager;
    private LeaderboardCommand command;
    private boolean enabledInConfig;

    public LeaderboardModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "leaderboard";
    }

    @Override
    protected void onEnable() {
        FileConfiguration cfg = configManager.get("leaderboard.yml");
        enabledInConfig = cfg.getBoolean("enabled", true);
        if (!enabledInConfig) {
            return;
        }
        manager = new LeaderboardManager(plugin);
        command = new LeaderboardCommand(manager);
        // getCommand returns null when the command is not declared for the plugin, and the feature
        // then runs without a command.
        PluginCommand cmd = plugin.getCommand("leaderboard");
        if (cmd != null) {
            cmd.setExecutor(command);
            cmd.setTabCompleter(command);
        }
        Bukkit.getPluginManager().registerEvents(manager, plugin);
        manager.start();
    }

    @Override
    protected void onDisable() {
        // The flag read at enable time decides teardown, so a module switched off in config skips
        // it, and getManager stays null.
        if (!enabledInConfig) {
            return;
        }
        if (manager != null) {
            HandlerList.unregisterAll(manager);
            manager.stop();
            manager = null;
        }
        command = null;
    }

    public LeaderboardManager getManager() {
        return manager;
    }
}
