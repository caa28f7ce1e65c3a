/*
 * Lets a player collect the crate keys queued for them while they were offline. After checking
 * that the sender is a player with the claim permission, it asks CrateModule to claim the pending
 * keys. It then reports one total and a breakdown by crate type.
 */
package com.fenvonix.lifestealessentials.crate;

import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClaimKeysCommand implements CommandExecutor {

    private static final String PERMISSION_CLAIM = "aiols.crate.claim";

    private final CrateModule module;

    public ClaimKeysCommand(CrateModule module) {
        this.module = module;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        if (!player.hasPermission(PERMISSION_CLAIM)) {
            ColorUtil.send(player, "<red>You do not have permission.");
            return true;
        }

        Map<CrateType, Integer> claimed = module.claimPendingKeys(player);
        if (claimed.isEmpty()) {
            ColorUtil.send(player, "<yellow>You have no pending crate keys.");
            return true;
        }

        int total = 0;
        List<String> details = new ArrayList<>();
        // Walking CrateType.values() rather than the map keeps the breakdown in enum declaration
        // order and skips types with a zero or negative count; e.g. {RARE=2, COMMON=3} gives a
        // total of 5 and "3x Common Crate Key, 2x Rare Crate Key".
        for (CrateType type : CrateType.values()) {
            int amount = claimed.getOrDefault(type, 0);
            if (amount <= 0) {
                continue;
            }
            total += amount;
            details.add("<white>" + amount + "x " + type.keyDisplayName());
        }

        ColorUtil.send(player, "<green>Claimed <white>" + total + " <green>pending crate keys.");
        ColorUtil.send(player, "<gray>" + String.join("<dark_gray>, <gray>", details));
        return true;
    }
}
