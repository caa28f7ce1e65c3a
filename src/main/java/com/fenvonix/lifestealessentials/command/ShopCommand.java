/*
 * Runs the shop command for players. With no arguments it opens the shop, with exactly "reload" it
 * reloads it, and anything else gets a usage line. Before that it finds the shop and currency
 * modules by scanning the module manager. It stops unless the shop module is enabled and the
 * currency module has its currency manager.
 */
package com.fenvonix.lifestealessentials.command;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.shop.ShopModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.List;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class ShopCommand implements CommandExecutor, TabCompleter {
    private final LifestealEssentialsPlugin plugin;

    public ShopCommand(LifestealEssentialsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            // The console and other non-player senders are ignored without a reply. Returning true
            // suppresses Bukkit's usage message.
            return true;
        }
        Optional<ShopModule> shopModule = module(ShopModule.class);
        if (shopModule.isEmpty() || !shopModule.get().isEnabled()) {
            ColorUtil.send(player, "<red>Shop module is not available.");
            return true;
        }
        if (!isCurrencyReady()) {
            ColorUtil.send(player, "<red>Economy is still loading. Try again in a moment.");
            return true;
        }
        // "reload" is matched case-insensitively and only as the sole argument. This path checks
        // no permission.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            shopModule.get().reload(player);
            return true;
        }
        // Reached for any other non-zero argument count, including "/shop reload extra".
        if (args.length > 0) {
            ColorUtil.send(player, "<yellow>Usage: /shop [reload]");
            return true;
        }
        shopModule.get().open(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the admin permission, nothing is suggested.
        if (args.length == 1 && sender.hasPermission("aiols.shop.admin")) {
            return List.of("reload");
        }
        return List.of();
    }

    private boolean isCurrencyReady() {
        Optional<CurrencyModule> currencyModule = module(CurrencyModule.class);
        // All three conditions must hold; otherwise no shop action runs.
        return currencyModule.isPresent() && currencyModule.get().isEnabled() && currencyModule.get().getCurrencyManager() != null;
    }

    private <T> Optional<T> module(Class<T> type) {
        // Returns empty while the manager is unset, so early calls report the module as
        // unavailable.
        if (plugin.getModuleManager() == null) {
            return Optional.empty();
        }
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (type.isInstance(module)) {
                return Optional.of(type.cast(module));
            }
        }
        return Optional.empty();
    }
}
