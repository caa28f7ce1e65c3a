/*
 * Handles /bounty for players. With no arguments it opens the bounty GUI. With a target name and
 * an amount, it parses the amount in compact form and asks BountyModule.addBounty to place the
 * bounty. The returned status is turned into chat messages for the placer and, on success, for the
 * target. Tab completion offers other online players' names and a few sample amounts.
 */
package com.fenvonix.lifestealessentials.bounty;

import com.fenvonix.lifestealessentials.command.SimpleTabCompleter;
import com.fenvonix.lifestealessentials.util.ColorUtil;
import com.fenvonix.lifestealessentials.util.NumberFormatUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class BountyCommand implements CommandExecutor, TabCompleter {

    private final BountyModule module;

    public BountyCommand(BountyModule module) {
        this.module = module;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are refused, because both the GUI and the payment need a
        // Player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        if (args.length == 0) {
            module.openBountyGui(player);
            return true;
        }
        // Any argument count other than 0 or 2 shows the usage line, for example /bounty Steve on
        // its own.
        if (args.length != 2) {
            ColorUtil.send(player, "<yellow>Usage: <white>/bounty <gray>| <white>/bounty <player> <amount>");
            return true;
        }

        // This is an exact name lookup, so a partial name such as "Ste" finds nobody.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            ColorUtil.send(player, "<red>Target player is not online.");
            return true;
        }

        double amount;
        try {
            // Accepts suffixed amounts such as 1.5k; the parser's own error message is shown
            // before the suffix hint.
            amount = NumberFormatUtil.parseCompactAmount(args[1]);
        } catch (IllegalArgumentException ex) {
            ColorUtil.send(player, "<red>" + ex.getMessage() + " Use k/m/b/t (e.g. 1.5k).");
            return true;
        }

        // Checks on amount, self-targeting and funds are left to the module, and each status it
        // can report has its own message below.
        BountyModule.AddBountyResult result = module.addBounty(player, target, amount);
        switch (result.status()) {
            case SUCCESS -> {
                // The amounts shown come from the result rather than from args[1], so both
                // messages report what the module recorded.
                String added = module.formatMoney(result.addedAmount());
                String total = module.formatMoney(result.newTotal());
                ColorUtil.send(player, "<green>You placed <white>$" + added + " <green>on <white>" + target.getName()
                        + "<green>. Total bounty: <white>$" + total + "<green>.");
                ColorUtil.send(target, "<white>" + player.getName() + " <red>placed <white>$" + added
                        + " <red>on your head. Total bounty: <white>$" + total + "<red>.");
            }
            case SELF_TARGET -> ColorUtil.send(player, "<red>You cannot place a bounty on yourself.");
            case INVALID_TARGET -> ColorUtil.send(player, "<red>Target player is not online.");
            case INVALID_AMOUNT -> ColorUtil.send(player, "<red>Amount must be greater than 0.");
            case ECONOMY_UNAVAILABLE -> ColorUtil.send(player, "<red>Economy is unavailable.");
            case INSUFFICIENT_FUNDS -> ColorUtil.send(player, "<red>You do not have enough money.");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                // The sender is left out of the suggestions, since a bounty on oneself ends in
                // SELF_TARGET.
                if (!online.equals(sender)) {
                    names.add(online.getName());
                }
            }
            return SimpleTabCompleter.filter(names, args[0]);
        }
        if (args.length == 2) {
            // Sample amounts in both plain and suffixed form, filtered by what has been typed so
            // far.
            return SimpleTabCompleter.filter(List.of("1000", "5k", "10k", "100k"), args[1]);
        }
        return List.of();
    }
}
