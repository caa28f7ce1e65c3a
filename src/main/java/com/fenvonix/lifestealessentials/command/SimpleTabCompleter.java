/*
 * Suggests completions for the plugin's commands by matching the command name and the number of
 * arguments typed so far. It then narrows a fixed word list, or the online player names, to those
 * that start with the partial argument. Some branches depend on admin permissions, and any case
 * that matches nothing yields an empty list.
 */
package com.fenvonix.lifestealessentials.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class SimpleTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Lowercased so the string comparisons below do not depend on the case of the command
        // name.
        String name = command.getName().toLowerCase();

        // args.length is the position being typed: length 1 means the first argument, and the last
        // element holds its partial text.
        if (name.equals("aiols") && args.length == 1) {
            return filter(List.of("reload"), args[0]);
        }

        if (name.equals("ah") && args.length == 1) {
            if (sender.hasPermission("aiols.ah.admin")) {
                return filter(List.of("sell", "reload"), args[0]);
            }
            return filter(List.of("sell"), args[0]);
        }

        // Without the admin permission no branch matches /shop, so the sender falls through to the
        // empty result.
        if (name.equals("shop") && args.length == 1 && sender.hasPermission("aiols.shop.admin")) {
            return filter(List.of("reload"), args[0]);
        }

        if ((name.equals("pay") || name.equals("paycoins") || name.equals("payshards")) && args.length == 1) {
            return onlinePlayerNames(args[0]);
        }

        if (name.equals("eco") && args.length == 1 && sender.hasPermission("aiols.currency.admin")) {
            return filter(List.of("give", "take", "set"), args[0]);
        }

        if (name.equals("eco") && args.length == 2 && sender.hasPermission("aiols.currency.admin")) {
            return onlinePlayerNames(args[1]);
        }

        // For /eco the third argument is a currency name; typing "co" yields [COINS] because
        // filter ignores case.
        if (name.equals("eco") && args.length == 3 && sender.hasPermission("aiols.currency.admin")) {
            return filter(List.of("MONEY", "COINS", "SHARDS"), args[2]);
        }

        if ((name.equals("tpa") || name.equals("tpahere")) && args.length == 1) {
            return onlinePlayerNames(args[0]);
        }

        if (name.equals("vault") && args.length == 1) {
            return filter(List.of("1", "2", "3"), args[0]);
        }

        // An empty list rather than null, so Bukkit offers no default player-name suggestions.
        return List.of();
    }

    public static List<String> onlinePlayerNames(String typed) {
        // A null partial becomes an empty prefix, which every name starts with, so all online
        // players are returned.
        String prefix = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        Bukkit.getOnlinePlayers().forEach(player -> {
            String name = player.getName();
            if (name == null) {
                return;
            }
            if (name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                names.add(name);
            }
        });
        return names;
    }

    /**
     * Keeps values whose lowercase form starts with the lowercased partial, in input order and
     * with their original casing; for example "RE" against [sell, reload] returns [reload]. Null
     * entries are skipped.
     */
    public static List<String> filter(List<String> values, String typed) {
        String prefix = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            if (value.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                filtered.add(value);
            }
        }
        return filtered;
    }
}
