/*
 * Handles the afkarea command for players. After a permission check, the first argument picks
 * pos1, pos2 or create, and each one calls the shared AfkAreaManager and turns its boolean or
 * CreateAreaResult into a coloured chat message. Tab completion offers the three subcommand words
 * that match the typed prefix, and only for the first argument.
 */
package com.fenvonix.lifestealessentials.afk;

import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AfkAreaCommand implements CommandExecutor, TabCompleter {
    private final AfkAreaManager areaManager;

    public AfkAreaCommand(AfkAreaManager areaManager) {
        this.areaManager = areaManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Other senders are refused here because every subcommand works on the sender's own
        // selection and location.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        if (!player.hasPermission("aiols.afk.area")) {
            ColorUtil.send(player, "<red>You do not have permission.");
            return true;
        }
        if (args.length == 0) {
            sendUsage(player);
            return true;
        }

        // Locale.ROOT lower-casing makes "POS1" and "Pos1" reach the same case on any server
        // locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "pos1" -> {
                if (areaManager.setPos1(player)) {
                    ColorUtil.send(player, "<green>AFK area pos1 set.");
                } else {
                    ColorUtil.send(player, "<red>Unable to set pos1.");
                }
            }
            case "pos2" -> {
                if (areaManager.setPos2(player)) {
                    ColorUtil.send(player, "<green>AFK area pos2 set.");
                } else {
                    ColorUtil.send(player, "<red>Unable to set pos2.");
                }
            }
            // The name is passed on as typed and the manager normalizes it, so "My Zone" is stored
            // as "my_zone" even though the success message echoes "My Zone". Any arguments after
            // the name are ignored.
            case "create" -> {
                if (args.length < 2) {
                    sendUsage(player);
                    return true;
                }
                String name = args[1];
                AfkAreaManager.CreateAreaResult result = areaManager.createArea(player, name);
                // Each CreateAreaResult constant has its own branch, so every outcome sends
                // exactly one message.
                switch (result) {
                    case CREATED -> ColorUtil.send(player, "<green>AFK area <white>" + name + "<green> created.");
                    case MISSING_POSITIONS -> ColorUtil.send(player, "<red>Set both pos1 and pos2 first.");
                    case DIFFERENT_WORLDS -> ColorUtil.send(player, "<red>pos1 and pos2 must be in the same world.");
                    case INVALID_NAME -> ColorUtil.send(player, "<red>Area name is invalid.");
                    case INVALID_SELECTION -> ColorUtil.send(player, "<red>Area selection is invalid.");
                }
            }
            // Unknown subcommands show the usage lines. The method returns true on every path, so
            // Bukkit never adds its own usage text.
            default -> sendUsage(player);
        }
        return true;
    }

    private void sendUsage(Player player) {
        ColorUtil.send(player, "<yellow>/afkarea pos1");
        ColorUtil.send(player, "<yellow>/afkarea pos2");
        ColorUtil.send(player, "<yellow>/afkarea create <name>");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed and later positions get an empty list. For example,
        // "p" yields pos1 and pos2, and an empty argument yields all three.
        if (args.length == 1) {
            String typed = args[0].toLowerCase(Locale.ROOT);
            List<String> options = List.of("pos1", "pos2", "create");
            List<String> result = new ArrayList<>();
            for (String option : options) {
                if (option.startsWith(typed)) {
                    result.add(option);
                }
            }
            return result;
        }
        return List.of();
    }
}
