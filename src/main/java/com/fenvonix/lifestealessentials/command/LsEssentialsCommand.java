/*
 * Serves as a shared executor for many commands and picks its behaviour from the lowercased
 * registered command name, not from the alias typed. The admin reload and the economy command work
 * from any sender. Everything else needs a player and mostly forwards to a module, found by
 * scanning the module manager for the first instance of its class. When that module is absent the
 * call is skipped and the command still reports success, so no usage text appears. Names outside
 * the switch return false.
 */
package com.fenvonix.lifestealessentials.command;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.coinshop.CoinShopModule;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.dailyrewards.DailyRewardsModule;
import com.fenvonix.lifestealessentials.lifesteal.LifestealModule;
import com.fenvonix.lifestealessentials.sellgui.SellGuiModule;
import com.fenvonix.lifestealessentials.shardshop.ShardShopModule;
import com.fenvonix.lifestealessentials.tpa.TpaModule;
import com.fenvonix.lifestealessentials.tpa.TpaRequest;
import com.fenvonix.lifestealessentials.util.ColorUtil;
import com.fenvonix.lifestealessentials.vault.VaultModule;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LsEssentialsCommand implements CommandExecutor {

    private final LifestealEssentialsPlugin plugin;

    public LsEssentialsCommand(LifestealEssentialsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // getName returns the registered name, so every alias lands on the same branch.
        String name = command.getName().toLowerCase();

        if (name.equals("aiols")) {
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                // Senders without the permission get no reply at all.
                if (!sender.hasPermission("aiols.admin.reload")) {
                    return true;
                }
                plugin.reloadPlugin();
                ColorUtil.send(sender, "<green>Reloaded LifestealEssentials.");
                return true;
            }
            ColorUtil.send(sender, "<yellow>/aiols reload");
            return true;
        }

        if (name.equals("eco")) {
            // All arguments go to the currency module unchanged. If the module is missing, nothing
            // happens.
            module(CurrencyModule.class).ifPresent(m -> m.eco(sender, args));
            return true;
        }

        // This check comes after aiols and eco, so the console can still reload and manage the
        // economy.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this.");
            return true;
        }

        switch (name) {
            case "vault" ->
                    module(VaultModule.class).ifPresent(m -> m.openVaultMenu(player));
            case "coinshop" ->
                    module(CoinShopModule.class).ifPresent(m -> m.openMain(player));
            case "shardshop" ->
                    module(ShardShopModule.class).ifPresent(m -> m.open(player));
            // Four command names share one branch, which shows every balance.
            case "money", "coins", "shards", "bal" ->
                    module(CurrencyModule.class).ifPresent(m -> m.sendBalances(player));
            // Each pay variant needs exactly a player name and an amount, both passed on as raw
            // strings for the currency module to parse. Only the currency type differs between the
            // variants.
            case "pay" -> module(CurrencyModule.class).ifPresent(m -> {
                if (args.length != 2) {
                    ColorUtil.send(player, "<yellow>Usage: /pay <player> <amount>");
                    return;
                }
                m.pay(player, args[0], args[1], CurrencyType.MONEY);
            });
            case "paycoins" -> module(CurrencyModule.class).ifPresent(m -> {
                if (args.length != 2) {
                    ColorUtil.send(player, "<yellow>Usage: /paycoins <player> <amount>");
                    return;
                }
                m.pay(player, args[0], args[1], CurrencyType.COINS);
            });
            case "payshards" -> module(CurrencyModule.class).ifPresent(m -> {
                if (args.length != 2) {
                    ColorUtil.send(player, "<yellow>Usage: /payshards <player> <amount>");
                    return;
                }
                m.pay(player, args[0], args[1], CurrencyType.SHARDS);
            });
            case "hearts" -> module(LifestealModule.class).ifPresent(m -> {
                // A "give" from a player without the admin permission falls through: it is not
                // "withdraw", so the player just sees their hearts.
                if (args.length > 0 && args[0].equalsIgnoreCase("give") && player.hasPermission("aiols.hearts.admin")) {
                    m.giveHeartItem(player);
                } else if (args.length > 1 && args[0].equalsIgnoreCase("withdraw")) {
                    // A non-numeric amount, such as "/hearts withdraw five", is caught here. Any
                    // parsed integer is handed to the module.
                    try {
                        int amount = Integer.parseInt(args[1]);
                        m.withdrawHearts(player, amount);
                    } catch (NumberFormatException e) {
                        ColorUtil.send(player, "<red>Invalid amount. Usage: /hearts withdraw <amount>");
                    }
                } else {
                    m.messageHearts(player);
                }
            });
            case "tpa" -> {
                if (args.length != 1) {
                    ColorUtil.send(player, "<yellow>/tpa <player>");
                    // A return inside the case block exits onCommand directly.
                    return true;
                }
                // Takes the full name rather than a prefix, and yields null when no online player
                // has that name.
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) {
                    ColorUtil.send(player, "<red>That player is not online.");
                    return true;
                }
                module(TpaModule.class).ifPresent(m -> m.openRequestGui(player, target));
            }
            case "tpahere" -> {
                if (args.length != 1) {
                    ColorUtil.send(player, "<yellow>/tpahere <player>");
                    return true;
                }
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) {
                    ColorUtil.send(player, "<red>That player is not online.");
                    return true;
                }
                // Same checks as tpa; only the request type passed to the module differs.
                module(TpaModule.class).ifPresent(m -> m.openRequestGui(player, target, TpaRequest.RequestType.TPA_HERE));
            }
            case "tpaccept" -> module(TpaModule.class).ifPresent(m -> m.accept(player));
            case "tpdeny" -> module(TpaModule.class).ifPresent(m -> m.deny(player));
            case "sell" -> module(SellGuiModule.class).ifPresent(m -> m.open(player));
            case "reward" -> module(DailyRewardsModule.class).ifPresent(m -> m.openRewardsCenter(player));
            // Returning false makes Bukkit send the usage text from the command's plugin
            // description.
            default -> {
                return false;
            }
        }
        return true;
    }

    private <T> Optional<T> module(Class<T> type) {
        // A linear scan in which the first module that is an instance of the type wins.
        for (com.fenvonix.lifestealessentials.core.Module module : plugin.getModuleManager().getModules()) {
            if (type.isInstance(module)) {
                return Optional.of(type.cast(module));
            }
        }
        return Optional.empty();
    }
}
