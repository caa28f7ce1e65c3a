/*
 * Handles /sethome, /home, /delhome and /homes for players, dispatching on the registered command
 * name. Each of the first three rejects any argument, calls HomeManager with a null home name and
 * turns the returned result into a colored message. /homes checks permission itself and only
 * reports whether any home exists. Non-player senders are refused before dispatch.
 */
package com.fenvonix.lifestealessentials.home;

import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class HomeCommand implements CommandExecutor, TabCompleter {
    private final HomeManager homeManager;

    public HomeCommand(HomeManager homeManager) {
        this.homeManager = homeManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after the refusal keeps Bukkit from also printing the usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        // Switching on the command's name rather than the label sends every alias to the same
        // handler.
        String name = command.getName().toLowerCase();
        switch (name) {
            case "sethome":
                handleSetHome(player, args);
                return true;
            case "home":
                handleHome(player, args);
                return true;
            case "delhome":
                handleDeleteHome(player, args);
                return true;
            case "homes":
                handleHomes(player);
                return true;
            default:
                // Returning false lets Bukkit print the command's configured usage message.
                return false;
        }
    }

    private void handleSetHome(Player player, String[] args) {
        // Any argument, such as a home name, gets the usage message and no home is set.
        if (args.length != 0) {
            ColorUtil.send(player, "<yellow>Usage: /sethome");
            return;
        }

        // Always set unnamed home
        HomeManager.Result result = homeManager.setHome(player, null);
        // Results not listed here, including any the manager may add, fall through to the generic
        // failure message.
        switch (result) {
            case NO_PERMISSION ->
                    ColorUtil.send(player, "<red>You do not have permission.");
            case INVALID_NAME ->
                    ColorUtil.send(player, "<red>Invalid home name. Use letters, numbers, _ and -.");
            case RESTRICTED_WORLD ->
                    ColorUtil.send(player, "<red>You cannot set homes in this world.");
            case OK ->
                    ColorUtil.send(player, "<green>Home set.");
            default ->
                    ColorUtil.send(player, "<red>Unable to set home.");
        }
    }

    private void handleHome(Player player, String[] args) {
        if (args.length != 0) {
            ColorUtil.send(player, "<yellow>Usage: /home");
            return;
        }

        // Always teleport to unnamed home
        var result = homeManager.requestTeleport(player, null);
        // OK only means the teleport was requested, which is why the message tells the player to
        // wait and not move.
        switch (result) {
            case NO_PERMISSION ->
                    ColorUtil.send(player, "<red>You do not have permission.");
            case OK ->
                    ColorUtil.send(player, "<yellow>Teleporting in a few seconds. Do not move.");
            case NOT_FOUND ->
                    ColorUtil.send(player, "<red>Home not found.");
            case IN_COMBAT ->
                    ColorUtil.send(player, "<red>You cannot teleport home while in combat.");
            case ON_COOLDOWN -> {
                long ms = homeManager.getRemainingCooldownMillis(player);
                // Milliseconds are divided down to whole seconds and clamped to at least 1, so 400
                // ms shows "1s" and 2900 ms shows "2s".
                ColorUtil.send(player, "<red>You are on cooldown for <white>" + Math.max(1, ms / 1000) + "s");
            }
            case WORLD_MISSING ->
                    ColorUtil.send(player, "<red>Home world no longer exists. Home removed.");
            case UNSAFE_LOCATION ->
                    ColorUtil.send(player, "<red>Home location is unsafe.");
            default ->
                    ColorUtil.send(player, "<red>Unable to teleport.");
        }
    }

    private void handleDeleteHome(Player player, String[] args) {
        if (args.length != 0) {
            ColorUtil.send(player, "<yellow>Usage: /delhome");
            return;
        }

        // Always delete the unnamed home
        HomeManager.Result result = homeManager.deleteHome(player, null);
        // Only NO_PERMISSION, OK and NOT_FOUND get their own text, and every other result shows
        // the generic message.
        switch (result) {
            case NO_PERMISSION ->
                    ColorUtil.send(player, "<red>You do not have permission.");
            case OK ->
                    ColorUtil.send(player, "<green>Deleted home.");
            case NOT_FOUND ->
                    ColorUtil.send(player, "<red>Home not found.");
            default ->
                    ColorUtil.send(player, "<red>Unable to delete home.");
        }
    }

    private void handleHomes(Player player) {
        // This command makes no manager call that could return NO_PERMISSION, so it checks the
        // node directly.
        if (!player.hasPermission("aiols.home.use")) {
            ColorUtil.send(player, "<red>You do not have permission.");
            return;
        }

        List<String> homes = homeManager.getHomes(player);
        // The names in the list are never shown, and any non-empty list is reported as a single
        // set home.
        if (homes.isEmpty()) {
            ColorUtil.send(player, "<yellow>You have no homes set.");
        } else {
            ColorUtil.send(player, "<green>Your home is set.");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list, unlike null, stops Bukkit from falling back to player-name suggestions.
        if (!(sender instanceof Player player)) return List.of();

        // The home commands take no arguments
        return List.of();
    }
}
