/*
 * Admin command that reads or changes a player's prefix rank held by RankModule, with tab
 * completion. With one argument it reports the current prefix. With two it parses a PrefixRank,
 * stores it under the target's UUID and confirms to the sender, and also tells the target if they
 * are online and are not the sender. The command and the completer both check the admin permission
 * declared on RankCommand. The same helper supplies the prefix names shown on error and offered in
 * completion.
 */
package com.fenvonix.lifestealessentials.rank;

import com.fenvonix.lifestealessentials.command.SimpleTabCompleter;
import com.fenvonix.lifestealessentials.crate.CrateCommand;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class PrefixCommand implements CommandExecutor, TabCompleter {

    private final RankModule module;

    public PrefixCommand(RankModule module) {
        this.module = module;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(RankCommand.PERMISSION_ADMIN)) {
            ColorUtil.send(sender, "<red>You do not have permission.");
            return true;
        }
        // Only one or two arguments are accepted; anything else prints usage and stops.
        if (args.length < 1 || args.length > 2) {
            ColorUtil.send(sender, "<yellow>Usage: <white>/prefix <player> [prefix|none]");
            return true;
        }

        // Target lookup is shared with the crate command, and a null result ends the command here.
        OfflinePlayer target = CrateCommand.resolveTarget(args[0]);
        if (target == null) {
            ColorUtil.send(sender, "<red>Player not found.");
            return true;
        }
        // A resolved player may have no stored name, so the name as typed is used in messages
        // instead.
        String targetName = target.getName() == null ? args[0] : target.getName();

        if (args.length == 1) {
            PrefixRank current = module.getPrefixRank(target.getUniqueId());
            ColorUtil.send(sender, "<gray>Prefix of <white>" + targetName + "<gray>: "
                    + (current == PrefixRank.NONE ? "<white>None" : current.prefix()));
            return true;
        }

        PrefixRank prefix = PrefixRank.fromInput(args[1]);
        if (prefix == null) {
            ColorUtil.send(sender, "<red>Unknown prefix. Use: <white>" + String.join(", ", prefixNames()));
            return true;
        }

        // Clearing and setting go through the same setPrefixRank call; only the confirmation text
        // differs for NONE.
        module.setPrefixRank(target.getUniqueId(), prefix);
        if (prefix == PrefixRank.NONE) {
            ColorUtil.send(sender, "<green>Removed the prefix of <white>" + targetName + "<green>.");
        } else {
            ColorUtil.send(sender, "<green>Set prefix of <white>" + targetName + " <green>to " + prefix.prefix() + "<green>.");
        }
        Player online = target.getPlayer();
        // The identity check against the sender avoids sending a second message when admins change
        // their own prefix.
        if (online != null && online.isOnline() && online != sender) {
            ColorUtil.send(online, prefix == PrefixRank.NONE
                    ? "<yellow>Your prefix was removed."
                    : "<green>Your prefix is now " + prefix.prefix() + "<green>.");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(RankCommand.PERMISSION_ADMIN)) {
            return List.of();
        }
        if (args.length == 1) {
            return SimpleTabCompleter.onlinePlayerNames(args[0]);
        }
        if (args.length == 2) {
            return SimpleTabCompleter.filter(prefixNames(), args[1]);
        }
        return List.of();
    }

    /**
     * Lowercased constant names, including NONE as "none", so clearing is offered alongside real
     * prefixes.
     */
    private static List<String> prefixNames() {
        List<String> names = new ArrayList<>();
        for (PrefixRank prefix : PrefixRank.values()) {
            names.add(prefix.name().toLowerCase(Locale.ROOT));
        }
        return names;
    }
}
