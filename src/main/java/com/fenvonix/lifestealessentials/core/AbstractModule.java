package com.fenvonix.lifestealessentials.core;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;

/**
 * Base class for all modules — enforces structured lifecycle.
 */
public abstract class AbstractModule implements Module {

    protected final LifestealEssentialsPlugin plugin;
    protected final ConfigManager configManager;
    private boolean enabled;

    protected AbstractModule(LifestealEssentialsPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    /**
     * These methods are final so the enabled flag guards every subclass, and repeated calls do
     * nothing.
     */
    @Override
    public final void enable() {
        if (this.enabled) return;
        // The flag is set only after onEnable returns, so if it throws the module stays disabled
        // and a later enable() runs it again.
        onEnable();
        this.enabled = true;
    }

    @Override
    public final void disable() {
        if (!this.enabled) return;
        // Likewise, if onDisable throws the module still counts as enabled.
        onDisable();
        this.enabled = false;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Called when the module is enabled.
     * Register listeners, commands, etc. here.
     */
    protected abstract void onEnable();

    /**
     * Called when the module is disabled.
     * Clean up resources, unregister listeners, etc. here.
     */
    protected abstract void onDisable();
}
