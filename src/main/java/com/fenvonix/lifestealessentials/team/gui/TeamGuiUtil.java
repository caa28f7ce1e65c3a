/*
 * Helpers shared by the team menus: the filler pane, a name lookup that never returns null, the
 * creation date text, and the chat messages for set-home and team-home results.
 */
package com.fenvonix.lifestealessentials.team.gui;

import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.team.Team;
import com.fenvonix.lifestealessentials.team.TeamManager;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Shared pieces of the team screens; the home result texts are also used by /team sethome and /team home. */
public final class TeamGuiUtil {

    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private TeamGuiUtil() {
    }

    public static ItemStack fillerPane() {
        return GuiTheme.filler();
    }

    public static String playerName(UUID id) {
        String name = Bukkit.getOfflinePlayer(id).getName();
        // A player the server has no name for shows as the first 8 characters of the UUID. For
        // example, 123e4567-e89b-... gives "123e4567".
        return name == null ? id.toString().substring(0, 8) : name;
    }

    public static String createdDate(Team team) {
        // getCreatedAt is read as epoch milliseconds and shown as year-month-day in the server's
        // default time zone.
        return DATE_FMT.format(Instant.ofEpochMilli(team.getCreatedAt()).atZone(ZoneId.systemDefault()));
    }

    public static void sendSetHomeResult(Player player, TeamManager.ActionResult result) {
        switch (result) {
            case OK -> ColorUtil.send(player, "<green>Team home set.");
            case NOT_IN_TEAM -> ColorUtil.send(player, "<red>You are not in a team.");
            case NOT_LEADER -> ColorUtil.send(player, "<red>Only the leader or co-leader can set team home.");
            case TEAM_HOME_DISABLED -> ColorUtil.send(player, "<red>Team home is disabled.");
            // Any result not listed gets the generic message.
            default -> ColorUtil.send(player, "<red>Unable to set team home.");
        }
    }

    public static void sendTeamHomeResult(Player player, TeamManager teamManager, TeamManager.ActionResult result) {
        switch (result) {
            case OK -> ColorUtil.send(player, "<yellow>Teleporting to team home. Do not move.");
            case NOT_IN_TEAM -> ColorUtil.send(player, "<red>You are not in a team.");
            case TEAM_HOME_DISABLED -> ColorUtil.send(player, "<red>Team home is disabled.");
            case TEAM_HOME_NOT_SET -> ColorUtil.send(player, "<red>Your team home is not set.");
            case UNSAFE_LOCATION -> ColorUtil.send(player, "<red>Team home location is unsafe.");
            case IN_COMBAT -> ColorUtil.send(player, "<red>You cannot teleport to team home while in combat.");
            case ON_COOLDOWN -> {
                // Converts the remaining milliseconds to whole seconds, rounded down, with a floor
                // of 1. So 2500 ms shows "2s" and 400 ms shows "1s" rather than "0s".
                long seconds = Math.max(1L, teamManager.getTeamHomeCooldownMillis(player.getUniqueId()) / 1000L);
                ColorUtil.send(player, "<red>You are on cooldown for <white>" + seconds + "s");
            }
            default -> ColorUtil.send(player, "<red>Unable to teleport.");
        }
    }
}
