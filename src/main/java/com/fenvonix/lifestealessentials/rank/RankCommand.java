/*
 * Admin command that shows or sets a player's PlayerRank in RankModule, with tab completion for
 * online names and rank keys. With only a player name it reports the rank as the module's rank
 * prefix followed by the rank's display name. With a rank argument it parses the rank, stores it
 * under the target's UUID and confirms to the sender. The target is also told when online and not
 * the sender. PERMISSION_ADMIN is package-visible so PrefixCommand checks the same node.
 */
package com.fenvonix.lifestealessentials.rank;

import com.fenvonix.lifestealessentials.command.SimpleTabCompleter;
import com.fenvonix.lifestealessentials.crate.CrateCommand;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RankCommand implements CommandExecutor, TabCompleter {

    static final String PERMISSION_ADMIN = "aiols.rank.admin";

    private final RankModule module;

    public RankCommand(RankModule module) {
        this.module = module;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(PERMISSION_ADMIN)) {
            ColorUtil.send(sender, "<red>You do not have permission.");
            return true;
        }
        // Exactly one or two arguments are accepted; anything else prints usage.
        if (args.length < 1 || args.length > 2) {
            ColorUtil.send(sender, "<yellow>Usage: <white>/rank <player> [rank]");
            return true;
        }

        OfflinePlayer target = CrateCommand.resolveTarget(args[0]);
        if (target == null) {
            ColorUtil.send(sender, "<red>Player not found.");
            return true;
        }
        // Falls back to the typed name when the resolved player has no stored name.
        String targetName = target.getName() == null ? args[0] : target.getName();

        if (args.length == 1) {
            PlayerRank rank = module.getRank(target.getUniqueId());
            ColorUtil.send(sender, "<gray>Rank of <white>" + targetName + "<gray>: "
                    + module.rankPrefix(rank) + " <white>" + rank.display());
            return true;
        }

        // A null from fromInput means the text matched no rank; the error then lists the keys from
        // rankNames.
        PlayerRank rank = PlayerRank.fromInput(args[1]);
        if (rank == null) {
            ColorUtil.send(sender, "<red>Unknown rank. Use: <white>" + String.join(", ", rankNames()));
            return true;
        }

        module.setRank(target.getUniqueId(), rank);
        ColorUtil.send(sender, "<green>Set rank of <white>" + targetName + " <green>to "
                + module.rankPrefix(rank) + " <white>" + rank.display() + "<green>.");
        Player online = target.getPlayer();
        // Comparing with the sender stops admins who rank themselves from getting the message
        // twice.
        if (online != null && online.isOnline() && online != sender) {
            ColorUtil.send(online, "<green>Your rank is now " + module.rankPrefix(rank) + " <white>" + rank.display() + "<green>.");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(PERMISSION_ADMIN)) {
            return List.of();
        }
        if (args.length == 1) {
            return SimpleTabCompleter.onlinePlayerNames(args[0]);
        }
        if (args.length == 2) {
            return SimpleTabCompleter.filter(rankNames(), args[1]);
        }
        return List.of();
    }

    /**
     * Every rank's key except DEFAULT, so DEFAULT is neither suggested in completion nor listed in
     * the unknown-rank message.
     */
    private static List<String> rankNames() {
        List<String> names = new ArrayList<>();
        for (PlayerRank rank : PlayerRank.values()) {
            if (rank != PlayerRank.DEFAULT) {
                names.add(rank.key());
            }
        }
        return names;
    }
}
