/*
 * Handles the /team command and its tab completion for players. A bare /team opens the menu.
 * Otherwise the first argument, lowercased, selects a subcommand. Each handler checks its argument
 * count and target, passes the work to TeamManager, and turns the returned ActionResult into a
 * coloured chat line. Home and sethome results are formatted by TeamGuiUtil. Tab completion offers
 * subcommands and, for invite and kick, candidate player names filtered by the typed prefix.
 */
package com.fenvonix.lifestealessentials.team;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.team.gui.TeamGuiUtil;
import com.fenvonix.lifestealessentials.team.gui.TeamMainGUI;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TeamCommand implements CommandExecutor, TabCompleter {

    private final LifestealEssentialsPlugin plugin;
    private final TeamManager teamManager;

    public TeamCommand(LifestealEssentialsPlugin plugin, TeamManager teamManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get a plain message, since every subcommand needs a
        // player's UUID.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        if (args.length == 0) {
            openMenu(player);
            return true;
        }

        // Lowercasing lets "CREATE" or "Create" match. Any unknown word falls through to the usage
        // line.
        switch (args[0].toLowerCase()) {
            case "menu", "gui" -> openMenu(player);
            case "create" -> create(player, args);
            case "invite" -> invite(player, args);
            case "accept" -> accept(player);
            case "deny" -> deny(player);
            case "kick" -> kick(player, args);
            case "leave" -> leave(player);
            case "disband" -> disband(player);
            case "info" -> info(player);
            case "sethome" -> setHome(player);
            case "home" -> home(player);
            // This branch only prints a notice and changes no state.
            case "chat" -> ColorUtil.send(player, "<yellow>Team chat is not enabled in this build.");
            default -> usage(player);
        }
        // Always returns true, so Bukkit never prints the plugin.yml usage text on top of this
        // handler's own messages.
        return true;
    }

    private void openMenu(Player player) {
        // The menu opens only for players in a team; everyone else gets an error instead.
        if (teamManager.getTeamByPlayer(player.getUniqueId()) == null) {
            ColorUtil.send(player, "<red>You are not in a team.");
            return;
        }
        new TeamMainGUI(plugin, teamManager, player).open();
    }

    private void create(Player player, String[] args) {
        // The name must be exactly one token. "/team create Red Wolves" splits into three args and
        // gets the usage line.
        if (args.length != 2) {
            ColorUtil.send(player, "<yellow>Usage: /team create <name>");
            return;
        }

        TeamManager.ActionResult result = teamManager.createTeam(player, args[1]);
        switch (result) {
            case NO_PERMISSION -> ColorUtil.send(player, "<red>You do not have permission.");
            case INVALID_NAME -> ColorUtil.send(player, "<red>Invalid team name.");
            case ALREADY_IN_TEAM -> ColorUtil.send(player, "<red>You are already in a team.");
            case NAME_TAKEN -> ColorUtil.send(player, "<red>That team name is already taken.");
            // Echoes args[1] exactly as typed; TeamManager decides what counts as valid in the
            // earlier branches.
            case OK -> ColorUtil.send(player, "<green>Team created: <white>" + args[1]);
            default -> ColorUtil.send(player, "<red>Unable to create team.");
        }
    }

    private void invite(Player player, String[] args) {
        if (args.length != 2) {
            ColorUtil.send(player, "<yellow>Usage: /team invite <player>");
            return;
        }

        // getPlayerExact needs the full name, not a prefix, so "Ste" will not match "Steve".
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null || !target.isOnline()) {
            ColorUtil.send(player, "<red>Target player is not online.");
            return;
        }

        TeamManager.ActionResult result = teamManager.invite(player, target);
        switch (result) {
            case NO_PERMISSION -> ColorUtil.send(player, "<red>You do not have permission.");
            case SELF_TARGET -> ColorUtil.send(player, "<red>You cannot invite yourself.");
            case NOT_IN_TEAM -> ColorUtil.send(player, "<red>You are not in a team.");
            case NOT_LEADER -> ColorUtil.send(player, "<red>Only the leader or co-leader can invite.");
            case TARGET_ALREADY_IN_TEAM -> ColorUtil.send(player, "<red>That player is already in a team.");
            case TEAM_FULL -> ColorUtil.send(player, "<red>Your team is already full.");
            case TARGET_ALREADY_INVITED -> ColorUtil.send(player, "<red>That player already has a pending invite.");
            // A successful invite prints nothing from this method.
            case OK -> {
            }
            // Any result not listed above, for example one only kick uses, gets a generic failure
            // line.
            default -> ColorUtil.send(player, "<red>Unable to invite player.");
        }
    }

    private void accept(Player player) {
        TeamManager.ActionResult result = teamManager.acceptInvite(player);
        switch (result) {
            case ALREADY_IN_TEAM -> ColorUtil.send(player, "<red>You are already in a team.");
            case OK -> ColorUtil.send(player, "<green>You joined the team.");
            // TEAM_FULL here means the team filled up between the invite and the accept.
            case TEAM_FULL -> ColorUtil.send(player, "<red>That team is now full.");
            case NO_INVITE -> ColorUtil.send(player, "<red>You have no team invite.");
            case INVITE_EXPIRED -> ColorUtil.send(player, "<red>Your invite has expired.");
            case TEAM_NOT_FOUND -> ColorUtil.send(player, "<red>That team no longer exists.");
            default -> ColorUtil.send(player, "<red>Unable to accept invite.");
        }
    }

    private void deny(Player player) {
        TeamManager.ActionResult result = teamManager.denyInvite(player);
        switch (result) {
            case OK -> ColorUtil.send(player, "<yellow>Invite denied.");
            case NO_INVITE -> ColorUtil.send(player, "<red>You have no team invite.");
            default -> ColorUtil.send(player, "<red>Unable to deny invite.");
        }
    }

    private void kick(Player player, String[] args) {
        if (args.length != 2) {
            ColorUtil.send(player, "<yellow>Usage: /team kick <player>");
            return;
        }

        // As with invite, the kick target must be online and named in full.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null || !target.isOnline()) {
            ColorUtil.send(player, "<red>Target player is not online.");
            return;
        }

        TeamManager.ActionResult result = teamManager.kick(player, target);
        switch (result) {
            case OK -> ColorUtil.send(player, "<green>Player kicked.");
            case NOT_IN_TEAM -> ColorUtil.send(player, "<red>You are not in a team.");
            case NOT_LEADER -> ColorUtil.send(player, "<red>Only the leader or co-leader can kick.");
            case TARGET_NOT_IN_TEAM -> ColorUtil.send(player, "<red>That player is not in your team.");
            case CANNOT_TARGET_LEADER -> ColorUtil.send(player, "<red>You cannot kick the leader.");
            default -> ColorUtil.send(player, "<red>Unable to kick player.");
        }
    }

    private void leave(Player player) {
        TeamManager.ActionResult result = teamManager.leaveTeam(player);
        switch (result) {
            case OK -> ColorUtil.send(player, "<yellow>You left your team.");
            case NOT_IN_TEAM -> ColorUtil.send(player, "<red>You are not in a team.");
            default -> ColorUtil.send(player, "<red>Unable to leave team.");
        }
    }

    private void disband(Player player) {
        TeamManager.ActionResult result = teamManager.disband(player);
        switch (result) {
            case OK -> ColorUtil.send(player, "<red>Team disbanded.");
            case NOT_IN_TEAM -> ColorUtil.send(player, "<red>You are not in a team.");
            case NOT_LEADER -> ColorUtil.send(player, "<red>Only the leader can disband.");
            default -> ColorUtil.send(player, "<red>Unable to disband team.");
        }
    }

    private void info(Player player) {
        Team team = teamManager.getTeamByPlayer(player.getUniqueId());
        if (team == null) {
            ColorUtil.send(player, "<red>You are not in a team.");
            return;
        }

        // Members are looked up as offline players, so absent players are still listed. A member
        // with no known name shows the first 8 characters of its UUID, for example "1a2b3c4d".
        // Names are then sorted in natural String order, which is case-sensitive.
        List<String> names = team.getMembers().stream()
                .map(Bukkit::getOfflinePlayer)
                .map(offline -> offline.getName() == null ? offline.getUniqueId().toString().substring(0, 8) : offline.getName())
                .sorted()
                .toList();

        // The leader uses the same 8-character UUID fallback when the server has no name on
        // record.
        String leaderName = Bukkit.getOfflinePlayer(team.getLeader()).getName();
        if (leaderName == null) {
            leaderName = team.getLeader().toString().substring(0, 8);
        }

        ColorUtil.send(player, "<gold>Team: " + team.getDisplayName());
        ColorUtil.send(player, "<gold>Leader: <white>" + leaderName);
        // The member count comes from getSize, so a team with 3 members and a cap of 5 shows
        // "(3/5)".
        ColorUtil.send(player, "<gold>Members <gray>(" + team.getSize() + "/" + team.getMaxSize() + ")</gray>: <white>" + String.join(", ", names));
        // Instant's toString prints the creation time in ISO-8601 UTC form, for example
        // 2024-01-01T12:00:00Z.
        ColorUtil.send(player, "<gold>Created: <white>" + Instant.ofEpochMilli(team.getCreatedAt()));
    }

    private void setHome(Player player) {
        // Success and failure messages for the ActionResult are produced by TeamGuiUtil, not by a
        // switch here.
        TeamGuiUtil.sendSetHomeResult(player, teamManager.setTeamHome(player));
    }

    private void home(Player player) {
        // TeamGuiUtil is given the manager as well as the request result when it builds the reply.
        TeamGuiUtil.sendTeamHomeResult(player, teamManager, teamManager.requestTeamHome(player));
    }

    private void usage(Player player) {
        // The usage line always lists home and sethome, even though tab completion hides them when
        // team homes are off.
        ColorUtil.send(player, "<yellow>/team menu, create <name>, invite <player>, accept, deny, kick <player>, leave, disband, info, home, sethome");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-player senders get no suggestions.
        if (!(sender instanceof Player player)) {
            return List.of();
        }
        if (args.length == 1) {
            // The list is copied into an ArrayList because the code below adds to it and removes
            // from it, and List.of is immutable.
            List<String> options = new ArrayList<>(List.of("menu", "create", "invite", "accept", "deny", "kick", "leave", "disband", "info"));
            // Home and sethome are offered only when team homes are enabled in the manager.
            if (teamManager.isTeamHomeEnabled()) {
                options.add("home");
                options.add("sethome");
            }
            String typed = args[0].toLowerCase();
            // Filters by prefix against the lowercased input. The options are already lowercase,
            // so "Di" leaves "disband".
            options.removeIf(value -> !value.startsWith(typed));
            return options;
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("invite") || args[0].equalsIgnoreCase("kick"))) {
            Team team = teamManager.getTeamByPlayer(player.getUniqueId());
            List<String> names = new ArrayList<>();
            // Invite candidates are online players other than the sender who are not in any team,
            // which matches the checks invite reports on.
            if (args[0].equalsIgnoreCase("invite")) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (Objects.equals(online.getUniqueId(), player.getUniqueId())) {
                        continue;
                    }
                    if (teamManager.getTeamByPlayer(online.getUniqueId()) != null) {
                        continue;
                    }
                    names.add(online.getName());
                }
            } else if (team != null) {
                for (UUID member : team.getMembers()) {
                    Player online = Bukkit.getPlayer(member);
                    if (online != null && !online.getUniqueId().equals(player.getUniqueId())) {
                        names.add(online.getName());
                    }
                }
            }
            String typed = args[1].toLowerCase();
            // Both sides are lowercased, so typing "st" suggests "Steve".
            names.removeIf(name -> !name.toLowerCase().startsWith(typed));
            return names;
        }
        // Any other argument position gets no suggestions.
        return List.of();
    }
}
