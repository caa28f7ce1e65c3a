/*
 * Hologram feature module that builds its parts from hologram.yml when enabled and tears them down
 * when disabled. onEnable loads animations, creates storage, creates and starts the
 * HologramManager, and registers its event listener. onDisable undoes this and clears the fields,
 * so getManager returns null while the module is disabled.
 */
package com.fenvonix.lifestealessentials.hologram;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.hologram.animation.AnimationManager;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.HandlerList;

public class HologramModule extends AbstractModule {

    private HologramManager manager;
    private HologramListener listener;
    private AnimationManager animationManager;
    private HologramStorage storage;

    public HologramModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "hologram";
    }

    @Override
    protected void onEnable() {
        FileConfiguration cfg = configManager.get("hologram.yml");
        animationManager = new AnimationManager();
        animationManager.load(cfg);
        storage = new HologramStorage(plugin);
        // Config fallbacks are 0.25 line spacing, 48.0 render distance and an update every 20
        // ticks.
        manager = new HologramManager(
            plugin,
            storage,
            animationManager,
            cfg.getDouble("line-spacing", 0.25),
            cfg.getDouble("render-distance", 48.0),
            cfg.getLong("update-interval-ticks", 20L)
        );
        manager.start();
        listener = new HologramListener(manager);
        Bukkit.getPluginManager().registerEvents(listener, plugin);
    }

    @Override
    protected void onDisable() {
        // The listener is unregistered before the manager shuts down, so no more events reach it
        // during shutdown. The null checks let this run even if onEnable stopped partway.
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
        if (manager != null) {
            manager.shutdown();
            manager = null;
        }
        animationManager = null;
        storage = null;
    }

    public HologramManager getManager() {
        return manager;
    }
}
