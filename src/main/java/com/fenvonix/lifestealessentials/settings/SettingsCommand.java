/*
 * Opens a settings inventory for the player who runs the command, built from the plugin and the
 * shared PlayerSettingsManager. Non-player senders are refused. Completion always returns an empty
 * list, so no arguments are ever suggested.
 */
package com.fenvonix.lifestealessentials.settings;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SettingsCommand implements CommandExecutor, TabCompleter {

    private final LifestealEssentialsPlugin plugin;
    private final PlayerSettingsManager settingsManager;

    public SettingsCommand(LifestealEssentialsPlugin plugin, PlayerSettingsManager settingsManager) {
        this.plugin = plugin;
        this.settingsManager = settingsManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        // A new SettingsGUI is constructed on every run rather than reused between openings.
        new SettingsGUI(plugin, player, settingsManager).open();
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
