/*
 * Handles the admin-only /leaderboard command by mapping each subcommand to a LeaderboardManager
 * call and reporting the outcome in chat. With no arguments it creates a kills board. A first word
 * that is not a subcommand is read as a type to create. Typed names are lower case with hyphens;
 * parse maps them to enum constants, and name turns constants back into that form for messages and
 * tab completion.
 */
package com.fenvonix.lifestealessentials.leaderboard;

import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /leaderboard [type] | create|move <type> | reset <weekly|monthly|yearly>: places, moves and resets the boards.
 */
public class LeaderboardCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "aiols.leaderboard.admin";

    private final LeaderboardManager manager;

    public LeaderboardCommand(LeaderboardManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked first, so senders without it get the same refusal whatever they
        // type.
        if (!sender.hasPermission(PERMISSION)) {
            ColorUtil.send(sender, "<red>You do not have permission.");
            return true;
        }

        // No arguments behaves as "create", which then falls back to KILLS because args.length is
        // below 2.
        String sub = args.length == 0 ? "create" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create", "move" -> {
                // Placing a board needs the sender's position, so console is refused here, while
                // reset below also works from console.
                if (!(sender instanceof Player player)) {
                    ColorUtil.send(sender, "<red>Only players can place leaderboards.");
                    return true;
                }
                // parse upper-cases the text and turns "-" into "_", so a typed "foo-bar" looks up
                // FOO_BAR.
                LeaderboardType type = args.length < 2 ? LeaderboardType.KILLS : parse(LeaderboardType.class, args[1]);
                if (type == null) {
                    ColorUtil.send(sender, "<red>Unknown leaderboard type. Use: " + names(LeaderboardType.values()));
                    return true;
                }
                // create and move share the same checks. The manager's boolean says whether
                // placement worked, and false is reported as holograms being unavailable.
                boolean ok = sub.equals("create")
                        ? manager.createLeaderboard(player, type)
                        : manager.moveLeaderboardToPlayer(player, type);
                ColorUtil.send(sender, ok
                        ? "<green>" + name(type) + " leaderboard " + (sub.equals("create") ? "created" : "moved") + " in front of you."
                        : "<red>Could not place the leaderboard (holograms unavailable).");
            }
            case "reset" -> {
                // A missing period and an unknown period both lead to the usage line.
                LeaderboardPeriod period = args.length < 2 ? null : parse(LeaderboardPeriod.class, args[1]);
                if (period == null) {
                    // names joins with ", "; replacing that with "|" gives the usage alternatives.
                    ColorUtil.send(sender, "<yellow>Usage: /leaderboard reset <" + names(LeaderboardPeriod.values()).replace(", ", "|") + ">");
                    return true;
                }
                manager.reset(period);
                ColorUtil.send(sender, "<green>" + period.display() + " leaderboards reset.");
            }
            default -> {
                // Any other first word is tried as a type. An unknown word, or a console sender,
                // gets the full usage text.
                LeaderboardType type = parse(LeaderboardType.class, args[0]);
                if (type == null || !(sender instanceof Player player)) {
                    usage(sender);
                    return true;
                }
                ColorUtil.send(sender, manager.createLeaderboard(player, type)
                        ? "<green>" + name(type) + " leaderboard created in front of you."
                        : "<red>Could not place the leaderboard (holograms unavailable).");
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without permission get no suggestions.
        if (!sender.hasPermission(PERMISSION)) {
            return List.of();
        }
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(List.of("create", "move", "reset"));
            for (LeaderboardType type : LeaderboardType.values()) options.add(name(type));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("reset")) {
            for (LeaderboardPeriod period : LeaderboardPeriod.values()) options.add(name(period));
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("create") || args[0].equalsIgnoreCase("move"))) {
            for (LeaderboardType type : LeaderboardType.values()) options.add(name(type));
        }
        // Filters on the last argument, lower-cased; the options are already lower case because
        // they come from name().
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // For three or more arguments, or an unknown first word before a second argument, options
        // is empty and nothing is suggested.
        return options.stream().filter(o -> o.startsWith(prefix)).toList();
    }

    private void usage(CommandSender sender) {
        ColorUtil.send(sender, "<yellow>/leaderboard [type] <gray>- create a board in front of you (default kills)");
        ColorUtil.send(sender, "<yellow>/leaderboard create|move <type> <gray>- place or move a board");
        ColorUtil.send(sender, "<yellow>/leaderboard reset <weekly|monthly|yearly> <gray>- clear a period");
        ColorUtil.send(sender, "<gray>Types: " + names(LeaderboardType.values()));
    }

    /**
     * Returns null for an unknown name instead of letting valueOf throw.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String raw) {
        try {
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * This is the reverse of parse: WEEKLY becomes "weekly", and underscores become hyphens.
     */
    private static String name(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    private static String names(Enum<?>[] values) {
        List<String> out = new ArrayList<>();
        for (Enum<?> value : values) out.add(name(value));
        return String.join(", ", out);
    }
}
