/*
 * Handles the admin /crate command and its tab completion. onCommand checks the admin permission
 * once, then dispatches on the lowercased first argument. Each handler checks the argument count
 * and crate type before delegating to CrateModule, which places crates, edits rewards, opens
 * previews and hands out keys. Keys go straight to online players and are queued as pending keys
 * for offline players who have joined before, which /claimkeys later collects. Unknown subcommands
 * and a bare /crate both print the help list.
 */
package com.fenvonix.lifestealessentials.crate;

import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CrateCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION_ADMIN = "aiols.crate.admin";

    private final CrateModule module;

    public CrateCommand(CrateModule module) {
        this.module = module;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(PERMISSION_ADMIN)) {
            ColorUtil.send(sender, "<red>You do not have permission.");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT keeps the case fold independent of the server's default locale, so input
        // such as "GIVEKEY" matches the same way on every server.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "set" -> handleSet(sender, args);
            case "additem" -> handleAddItem(sender, args);
            case "remove" -> handleRemove(sender, args);
            case "preview" -> handlePreview(sender, args);
            case "givekey" -> handleGiveKey(sender, args);
            case "giveallkey" -> handleGiveAllKey(sender, args);
            case "types" -> ColorUtil.send(sender, "<yellow>Crate types: <white>" + String.join(", ", module.typeIds()));
            default -> sendHelp(sender);
        }
        // Returning true on every path keeps Bukkit from sending the command's registered usage
        // text; each handler reports its own errors instead.
        return true;
    }

    /**
     * Needs a player because the crate goes on the block that player is looking at; only the
     * NO_BLOCK result is reported as a failure, and any other result is reported as success.
     */
    private void handleSet(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return;
        }
        if (args.length < 2) {
            ColorUtil.send(sender, "<yellow>Usage: <white>/crate set <type>");
            return;
        }

        CrateType type = CrateType.fromInput(args[1]);
        if (type == null) {
            ColorUtil.send(sender, "<red>Unknown crate type. Use: <white>" + String.join(", ", module.typeIds()));
            return;
        }

        CrateModule.SetCrateResult result = module.setCrateAtTarget(player, type);
        if (result == CrateModule.SetCrateResult.NO_BLOCK) {
            ColorUtil.send(sender, "<red>Look at a block within 7 blocks and try again.");
            return;
        }

        ColorUtil.send(sender, "<green>Set targeted block as " + type.coloredDisplayName());
    }

    /**
     * Adds the item in the main hand to the type's reward list; a false result from the module is
     * reported to the player as an empty hand.
     */
    private void handleAddItem(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return;
        }
        if (args.length < 2) {
            ColorUtil.send(sender, "<yellow>Usage: <white>/crate additem <type>");
            return;
        }

        CrateType type = CrateType.fromInput(args[1]);
        if (type == null) {
            ColorUtil.send(sender, "<red>Unknown crate type. Use: <white>" + String.join(", ", module.typeIds()));
            return;
        }

        boolean added = module.addHeldItemToCrate(player, type);
        if (!added) {
            ColorUtil.send(sender, "<red>Hold an item in your main hand first.");
            return;
        }

        ColorUtil.send(sender, "<green>Added held item to " + type.coloredDisplayName()
                + "<green>. Total rewards: <white>" + module.rewardCount(type));
    }

    /**
     * Works from the console as well, since no player is needed; the item name may contain spaces
     * because every argument from index 2 on is joined, e.g. "/crate remove rare Diamond Sword"
     * queries "Diamond Sword".
     */
    private void handleRemove(CommandSender sender, String[] args) {
        if (args.length < 3) {
            ColorUtil.send(sender, "<yellow>Usage: <white>/crate remove <type> <item name>");
            return;
        }
        CrateType type = CrateType.fromInput(args[1]);
        if (type == null) {
            ColorUtil.send(sender, "<red>Unknown crate type. Use: <white>" + String.join(", ", module.typeIds()));
            return;
        }

        String query = joinArgs(args, 2);
        int removed = module.removeRewardsByName(type, query);
        if (removed <= 0) {
            ColorUtil.send(sender, "<red>No matching reward item found in " + type.coloredDisplayName() + "<red>.");
            return;
        }

        ColorUtil.send(sender, "<green>Removed <white>" + removed + " <green>matching reward(s) from "
                + type.coloredDisplayName() + "<green>. Remaining: <white>" + module.rewardCount(type));
    }

    /**
     * Only players can use this, because the preview opens as an inventory on the sender's own
     * screen.
     */
    private void handlePreview(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return;
        }
        if (args.length < 2) {
            ColorUtil.send(sender, "<yellow>Usage: <white>/crate preview <type>");
            return;
        }

        CrateType type = CrateType.fromInput(args[1]);
        if (type == null) {
            ColorUtil.send(sender, "<red>Unknown crate type. Use: <white>" + String.join(", ", module.typeIds()));
            return;
        }

        module.openPreview(player, type);
    }

    /**
     * The amount defaults to 1 when omitted; non-numeric input becomes -1 through parseAmount and
     * is rejected along with 0 and negative values.
     */
    private void handleGiveKey(CommandSender sender, String[] args) {
        if (args.length < 3) {
            ColorUtil.send(sender, "<yellow>Usage: <white>/crate givekey <player> <type> [amount]");
            return;
        }

        OfflinePlayer target = resolveTarget(args[1]);
        if (target == null) {
            ColorUtil.send(sender, "<red>Player not found.");
            return;
        }

        CrateType type = CrateType.fromInput(args[2]);
        if (type == null) {
            ColorUtil.send(sender, "<red>Unknown crate type. Use: <white>" + String.join(", ", module.typeIds()));
            return;
        }

        int amount = parseAmount(args.length >= 4 ? args[3] : "1");
        if (amount <= 0) {
            ColorUtil.send(sender, "<red>Amount must be greater than 0.");
            return;
        }

        // getName() can be null for an offline player whose name the server has not stored, so the
        // name as typed is shown instead.
        String targetName = target.getName() == null ? args[1] : target.getName();
        // Both checks must pass before keys go directly to a live Player; otherwise the keys fall
        // through to the pending queue, keyed by the target's UUID.
        if (target.isOnline() && target.getPlayer() != null) {
            module.giveKey(target.getPlayer(), type, amount);
            ColorUtil.send(sender, "<green>Gave <white>" + amount + "x " + type.keyDisplayName()
                    + " <green>to <white>" + targetName);
            return;
        }

        module.queuePendingKeys(target.getUniqueId(), type, amount);
        ColorUtil.send(sender, "<green>Queued <white>" + amount + "x " + type.keyDisplayName()
                + " <green>for <white>" + targetName + "<green> (offline).");
        ColorUtil.send(sender, "<gray>They can claim with <white>/claimkeys");
    }

    /**
     * No player argument here, so the positions shift left compared with givekey: the type is
     * args[1] and the optional amount is args[2]; the recipient count shown comes from the module.
     */
    private void handleGiveAllKey(CommandSender sender, String[] args) {
        if (args.length < 2) {
            ColorUtil.send(sender, "<yellow>Usage: <white>/crate giveallkey <type> [amount]");
            return;
        }

        CrateType type = CrateType.fromInput(args[1]);
        if (type == null) {
            ColorUtil.send(sender, "<red>Unknown crate type. Use: <white>" + String.join(", ", module.typeIds()));
            return;
        }

        int amount = parseAmount(args.length >= 3 ? args[2] : "1");
        if (amount <= 0) {
            ColorUtil.send(sender, "<red>Amount must be greater than 0.");
            return;
        }

        int recipients = module.giveKeyToAllOnline(type, amount);
        ColorUtil.send(sender, "<green>Gave <white>" + amount + "x " + type.keyDisplayName()
                + " <green>to <white>" + recipients + " <green>online players.");
    }

    // Returns -1 for unparseable input so callers reject it as a non-positive amount.
    private int parseAmount(String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private void sendHelp(CommandSender sender) {
        ColorUtil.send(sender, "<yellow>/crate set <type>");
        ColorUtil.send(sender, "<yellow>/crate additem <type>");
        ColorUtil.send(sender, "<yellow>/crate remove <type> <item name>");
        ColorUtil.send(sender, "<yellow>/crate preview <type>");
        ColorUtil.send(sender, "<yellow>/crate givekey <player> <type> [amount]");
        ColorUtil.send(sender, "<yellow>/crate giveallkey <type> [amount]");
        ColorUtil.send(sender, "<yellow>/crate types");
    }

    /**
     * Suggestions depend on argument position: first the subcommand, then per subcommand the crate
     * type ids, online player names, reward names or fixed amount presets; every list is narrowed
     * by a case-insensitive prefix match through filter.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(List.of("set", "additem", "remove", "preview", "givekey", "giveallkey", "types"), args[0]);
        }

        if (args[0].equalsIgnoreCase("set")
                || args[0].equalsIgnoreCase("additem")
                || args[0].equalsIgnoreCase("preview")
                || args[0].equalsIgnoreCase("remove")) {
            if (args.length == 2) {
                return filter(module.typeIds(), args[1]);
            }
            // For remove, all words after the type are joined, so a multi-word reward name is
            // matched against one prefix, e.g. typed "diamond sw" filters by "diamond sw".
            if (args[0].equalsIgnoreCase("remove") && args.length >= 3) {
                CrateType type = CrateType.fromInput(args[1]);
                if (type == null) {
                    // An unrecognised type gives no reward-name suggestions rather than an error.
                    return List.of();
                }
                return filter(module.rewardNameSuggestions(type), joinArgs(args, 2));
            }
            return List.of();
        }

        if (args[0].equalsIgnoreCase("givekey")) {
            if (args.length == 2) {
                List<String> names = new ArrayList<>();
                // Only online names are offered, although givekey also accepts offline players who
                // have joined before.
                for (Player online : Bukkit.getOnlinePlayers()) {
                    names.add(online.getName());
                }
                return filter(names, args[1]);
            }
            if (args.length == 3) {
                return filter(module.typeIds(), args[2]);
            }
            if (args.length == 4) {
                // These amounts are only presets; any positive integer is accepted when typed.
                return filter(List.of("1", "5", "10", "64"), args[3]);
            }
            return List.of();
        }

        if (args[0].equalsIgnoreCase("giveallkey")) {
            if (args.length == 2) {
                return filter(module.typeIds(), args[1]);
            }
            if (args.length == 3) {
                return filter(List.of("1", "5", "10", "64"), args[2]);
            }
            return List.of();
        }

        return List.of();
    }

    /**
     * Rebuilds a space-separated string from args[start] to the end; returns an empty string when
     * start is past the end, e.g. ["remove", "rare"] from index 2 gives "".
     */
    private String joinArgs(String[] args, int startIndexInclusive) {
        if (args == null || startIndexInclusive >= args.length) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = startIndexInclusive; i < args.length; i++) {
            if (i > startIndexInclusive) {
                builder.append(' ');
            }
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Compares lowercased forms but returns each value in its own casing; a null or empty prefix
     * matches every value.
     */
    private List<String> filter(List<String> values, String typed) {
        String lowered = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lowered)) {
                out.add(value);
            }
        }
        return out;
    }

    /**
     * Prefers an exact match among online players, then falls back to the offline lookup by name;
     * a name that has never joined the server returns null, which callers report as "Player not
     * found".
     */
    public static OfflinePlayer resolveTarget(String input) {
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) {
            return online;
        }

        OfflinePlayer offline = Bukkit.getOfflinePlayer(input);
        if (offline.hasPlayedBefore()) {
            return offline;
        }
        return null;
    }
}
