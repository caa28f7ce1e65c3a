/*
 * Wires the orders feature into the plugin lifecycle. On enable it finds the currency manager from
 * a loaded CurrencyModule and reads orders.yml. Only when the config enables it does it build an
 * OrdersManager, register its listener and bind the orders command executor. On disable it
 * unregisters the listener and shuts the manager down. The manager, listener and enabled flag are
 * shared between the two phases, so onDisable does nothing unless onEnable got past the config
 * check.
 */
package com.fenvonix.lifestealessentials.orders;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;

public class OrdersModule extends AbstractModule {

    private OrdersManager manager;
    private OrdersListener listener;
    /**
     * Keeps its default false when no currency manager is found, so onDisable also skips teardown
     * in that case.
     */
    private boolean enabledInConfig;

    public OrdersModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "orders";
    }

    @Override
    protected void onEnable() {
        // Takes the first CurrencyModule whose manager is non-null; null when none is registered
        // or all of them report null.
        CurrencyManager currencyManager = plugin.getModuleManager().getModules().stream()
                .filter(module -> module instanceof CurrencyModule)
                .map(module -> ((CurrencyModule) module).getCurrencyManager())
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        if (currencyManager == null) {
            plugin.getLogger().warning("[Orders] CurrencyManager unavailable. Orders module disabled.");
            return;
        }

        configManager.get("orders.yml");
        enabledInConfig = configManager.get("orders.yml").getBoolean("enabled", true);
        if (!enabledInConfig) {
            return;
        }

        // The manager is started with orders.yml before the listener and command are given a
        // reference to it.
        manager = new OrdersManager(plugin, currencyManager);
        manager.start(configManager.get("orders.yml"));

        listener = new OrdersListener(manager);
        Bukkit.getPluginManager().registerEvents(listener, plugin);

        PluginCommand command = plugin.getCommand("orders");
        if (command != null) {
            command.setExecutor(new OrdersCommand(manager));
        } else {
            plugin.getLogger().warning("[Orders] Command 'orders' is missing from plugin.yml");
        }
    }

    @Override
    protected void onDisable() {
        if (!enabledInConfig) {
            return;
        }

        if (listener != null) {
            // Unregistered before the manager shuts down, so no further event is routed to it.
            HandlerList.unregisterAll(listener);
            listener = null;
        }

        if (manager != null) {
            manager.shutdown();
            manager = null;
        }
    }

    /**
     * Null unless onEnable reached manager creation, and null again after onDisable.
     */
    public OrdersManager getManager() {
        return manager;
    }
}
