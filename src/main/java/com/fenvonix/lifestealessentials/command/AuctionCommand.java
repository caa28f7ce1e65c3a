/*
 * Handles the auction-house command for players only: it opens the house, runs a search, shows the
 * expired-items view, reloads, or lists an item for sale through the auction module. Each call
 * first finds the auction and currency modules by scanning the module manager. It goes no further
 * unless the auction module is enabled and the currency module has a currency manager ready.
 * Arguments are then matched in a fixed order, and anything unmatched gets a usage line.
 */
package com.fenvonix.lifestealessentials.command;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.auction.AuctionMessages;
import com.fenvonix.lifestealessentials.auction.AuctionModule;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.util.NumberFormatUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AuctionCommand implements CommandExecutor, TabCompleter {
    private final LifestealEssentialsPlugin plugin;

    public AuctionCommand(LifestealEssentialsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get no reply. Returning true keeps Bukkit from printing the command
        // usage.
        if (!(sender instanceof Player player)) {
            return true;
        }
        Optional<AuctionModule> auctionModule = module(AuctionModule.class);
        if (auctionModule.isEmpty() || !auctionModule.get().isEnabled()) {
            AuctionMessages.send(player, "<red>Auction module is not available.");
            return true;
        }
        if (!isCurrencyReady()) {
            AuctionMessages.send(player, "<red>Economy is still loading. Try again in a moment.");
            return true;
        }
        if (args.length == 0) {
            auctionModule.get().openHouse(player);
            return true;
        }
        // Everything after "search" is joined back with single spaces, so "/ah search diamond
        // sword" searches for "diamond sword". A lone "search" falls through to the usage line.
        if (args.length >= 2 && args[0].equalsIgnoreCase("search")) {
            String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
            if (query.isEmpty()) {
                AuctionMessages.send(player, "<yellow>Usage: /ah search <item name>");
                return true;
            }
            auctionModule.get().openHouse(player, query);
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("myitems")) {
            auctionModule.get().openExpired(player);
            return true;
        }
        // This path passes reload straight to the module, with the player as the argument.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            auctionModule.get().reload(player);
            return true;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("sell")) {
            // The try also wraps sell, so an IllegalArgumentException thrown by the module shows
            // the same invalid-price message.
            try {
                double price = NumberFormatUtil.parseCompactMoney(args[1]);
                auctionModule.get().sell(player, price);
            } catch (IllegalArgumentException ignored) {
                AuctionMessages.send(player, "<red>Invalid price. Example: <white>10000<red>, <white>10k<red>, <white>1.5m");
            }
            return true;
        }
        AuctionMessages.send(player, "<yellow>Usage: /ah | /ah sell <price> | /ah search <item> | /ah myitems | /ah reload");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, and "reload" is offered only to holders of the
        // admin permission. The list is returned whole, not narrowed by what was already typed.
        if (args.length == 1) {
            if (sender.hasPermission("aiols.ah.admin")) {
                return List.of("sell", "search", "myitems", "reload");
            }
            return List.of("sell", "search", "myitems");
        }
        return List.of();
    }

    private boolean isCurrencyReady() {
        Optional<CurrencyModule> currencyModule = module(CurrencyModule.class);
        // Ready means the module is present, enabled and holding a non-null currency manager. If
        // any one of these is missing, every subcommand is blocked.
        return currencyModule.isPresent() && currencyModule.get().isEnabled() && currencyModule.get().getCurrencyManager() != null;
    }

    /**
     * Returns the first registered module that is an instance of the type. Returns empty when the
     * module manager is not yet set.
     */
    private <T> Optional<T> module(Class<T> type) {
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
