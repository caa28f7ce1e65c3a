/*
 * Turns the settings feature on or off from the "enabled" flag in settings.yml. When on, onEnable
 * loads stored preferences, connects the settings command, and listens for player deaths.
 * onDisable unregisters the listener and saves synchronously. isEnabled is the query other
 * features use, and it answers true whenever the module is off or has no manager. Death messages
 * are sent to each online player who has not turned them off, instead of the default broadcast.
 */
package com.fenvonix.lifestealessentials.settings;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class SettingsModule extends AbstractModule implements Listener {

    private PlayerSettingsManager settingsManager;
    private SettingsCommand settingsCommand;
    /**
     * Captured once in onEnable; onDisable relies on the same value to decide whether there is
     * anything to tear down.
     */
    private boolean enabledInConfig;

    public SettingsModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "settings";
    }

    @Override
    protected void onEnable() {
        FileConfiguration cfg = configManager.get("settings.yml");
        enabledInConfig = cfg.getBoolean("enabled", true);
        // When disabled, nothing is created or registered, so isEnabled returns true for everyone.
        if (!enabledInConfig) return;

        settingsManager = new PlayerSettingsManager(plugin);
        // Loading before the command is attached means the first query already sees stored values.
        settingsManager.loadAll();

        settingsCommand = new SettingsCommand(plugin, settingsManager);

        PluginCommand command = plugin.getCommand("settings");
        // getCommand returns null when the command is not declared in plugin.yml; the module then
        // runs without the command.
        if (command != null) {
            command.setExecutor(settingsCommand);
            command.setTabCompleter(settingsCommand);
        }

        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    protected void onDisable() {
        if (!enabledInConfig) return;

        HandlerList.unregisterAll(this);
        if (settingsManager != null) {
            // Written on the calling thread so the data is saved before disable returns.
            settingsManager.saveSync();
            settingsManager = null;
        }
        settingsCommand = null;
    }

    public boolean isEnabled(Player player, SettingType settingType) {
        // Defaults to allowing the action when the module is inactive or the player is null.
        if (!enabledInConfig || settingsManager == null || player == null) return true;
        return settingsManager.isEnabled(player.getUniqueId(), settingType);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!enabledInConfig || settingsManager == null) return;
        String deathMessage = event.getDeathMessage();
        // With no message to relay, the event is left untouched.
        if (deathMessage == null || deathMessage.isBlank()) return;

        // Always suppress default global broadcast when module is active.
        event.setDeathMessage(null);
        // Each online player, the dead player included, receives the original text unless they
        // have turned off death messages.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (isEnabled(online, SettingType.DEATH_MESSAGES)) {
                online.sendMessage(deathMessage);
            }
        }
    }
}
