/*
 * Handles the ranks command. It refuses senders that are not players, then players who lack the
 * ranks permission. Otherwise it opens a new rank benefits menu for the player. It takes no
 * arguments, and the arguments it is given are not read.
 */
package com.fenvonix.lifestealessentials.rank;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RanksCommand implements CommandExecutor {

    private final LifestealEssentialsPlugin plugin;
    private final RankModule module;

    public RanksCommand(LifestealEssentialsPlugin plugin, RankModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            // Returns true even when refused, so Bukkit shows its own message rather than the
            // command's usage text.
            return true;
        }
        if (!player.hasPermission("aiols.ranks.use")) {
            ColorUtil.send(player, "<red>You do not have permission.");
            return true;
        }
        new RanksGUI(plugin, module, player).open();
        return true;
    }
}
