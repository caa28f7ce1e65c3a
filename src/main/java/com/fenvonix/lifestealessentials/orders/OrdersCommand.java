/*
 * Opens the orders menu for the player who runs the command, calling openOrders with false.
 * Console and other non-player senders get a plain refusal instead.
 */
package com.fenvonix.lifestealessentials.orders;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class OrdersCommand implements CommandExecutor {

    private final OrdersManager manager;

    public OrdersCommand(OrdersManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even after a refusal stops Bukkit from printing the command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        manager.openOrders(player, false);
        return true;
    }
}
