/*
 * Shows a 27-slot settings screen for the viewer's team, with friendly fire, name colour, rename
 * and size limit buttons plus a back button. render draws the icons and is called again after
 * friendly fire is toggled, so the shown state stays current. Clicks call a TeamManager method and
 * pick a message from the returned ActionResult. The three text options close the inventory and
 * tell the player to type the value in chat.
 */
package com.fenvonix.lifestealessentials.team.gui;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.team.Team;
import com.fenvonix.lifestealessentials.team.TeamManager;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class TeamSettingsGUI extends BaseGUI {

	private final TeamManager teamManager;

	public TeamSettingsGUI(LifestealEssentialsPlugin plugin, TeamManager teamManager, Player viewer) {
		super(plugin, viewer, Bukkit.createInventory(null, 27, GuiTheme.title(viewer, "Team Settings")));
		this.teamManager = teamManager;
		render();
	}

	private void render() {
		Team team = teamManager.getTeamByPlayer(viewer.getUniqueId());
		if (team == null) {
			viewer.closeInventory();
			return;
		}
		// canEdit only changes the lore text; the real permission check is the NOT_LEADER result
		// that TeamManager returns when a button is clicked.
		boolean canEdit = teamManager.canManageTeam(viewer, team);
		// Every slot gets a filler pane first, and the buttons are then written over it.
		for (int i = 0; i < inventory.getSize(); i++) {
			inventory.setItem(i, TeamGuiUtil.fillerPane());
		}
		// Slots 11, 13, 15, 17 and 26 are literal numbers that handleClick also uses, so moving an
		// icon means changing the matching check there too.
		inventory.setItem(11, new ItemBuilder(Material.COMPARATOR)
				.name("<light_purple>Toggle Friendly Fire")
				.lore(List.of("<gray>Current: <white>" + (team.isFriendlyFire() ? "On" : "Off"), canEdit ? "<yellow>▶ Click to Toggle" : "<red>Leader or co-leader only"))
				.build());
		inventory.setItem(13, new ItemBuilder(Material.LAPIS_LAZULI)
				.name("<light_purple>Team Name Color")
				.lore(List.of(
						"<gray>Current: " + team.getDisplayName(),
						"<gray>Use color name, & code, or #hex in chat.",
						canEdit ? "<yellow>▶ Click to Change Color" : "<red>Leader or co-leader only"))
				.build());
		inventory.setItem(15, new ItemBuilder(Material.NAME_TAG)
				.name("<light_purple>Rename Team")
				.lore(List.of(
						"<gray>Change your team name via chat input.",
						"<gray>Allowed: letters, numbers, _ and -",
						canEdit ? "<yellow>▶ Click to Rename" : "<red>Leader or co-leader only"))
				.build());
		// The lore shows both the team's own limit and the server-wide cap from TeamManager.
		inventory.setItem(17, new ItemBuilder(Material.PLAYER_HEAD)
				.name("<light_purple>Team Size Limit")
				.lore(List.of(
						"<gray>Current: <white>" + team.getMaxSize() + " players",
						"<gray>Server cap: <white>" + teamManager.getMaxTeamSize() + " players",
						canEdit ? "<yellow>▶ Click to Change" : "<red>Leader or co-leader only"))
				.build());

		inventory.setItem(26, new ItemBuilder(Material.BARRIER).name("<red>Back").build());
	}

	@Override
	protected void handleClick(InventoryClickEvent event) {
		// Without a team there is nothing to edit, so any click just closes the screen.
		Team team = teamManager.getTeamByPlayer(viewer.getUniqueId());
		if (team == null) {
			viewer.closeInventory();
			return;
		}
		int slot = event.getRawSlot();
		if (slot == 26) {
			Bukkit.getScheduler().runTask(plugin, () -> new TeamMainGUI(plugin, teamManager, viewer).open());
			return;
		}
		if (slot == 11) {
			// On OK, render redraws the items in place so the Current line shows the new friendly
			// fire value.
			TeamManager.ActionResult result = teamManager.toggleFriendlyFire(viewer);
			if (result == TeamManager.ActionResult.OK) {
				ColorUtil.send(viewer, "<green>Friendly fire setting updated.");
				render();
			} else if (result == TeamManager.ActionResult.NOT_LEADER) {
				ColorUtil.send(viewer, "<red>Only the leader or co-leader can change this setting.");
			} else {
				ColorUtil.send(viewer, "<red>Unable to update settings.");
			}
			return;
		}
		if (slot == 15) {
			TeamManager.ActionResult result = teamManager.requestRenamePrompt(viewer);
			if (result == TeamManager.ActionResult.OK) {
				// The inventory is closed so the player can type in chat, where the messages below
				// point them.
				viewer.closeInventory();
				ColorUtil.send(viewer, "<yellow>Type the new team name in chat.");
				ColorUtil.send(viewer, "<gray>Type <white>cancel <gray>to abort.");
			} else if (result == TeamManager.ActionResult.NOT_LEADER) {
				ColorUtil.send(viewer, "<red>Only the leader or co-leader can rename this team.");
			} else {
				ColorUtil.send(viewer, "<red>Unable to start rename.");
			}
			return;
		}
		if (slot == 13) {
			TeamManager.ActionResult result = teamManager.requestColorPrompt(viewer);
			if (result == TeamManager.ActionResult.OK) {
				viewer.closeInventory();
				ColorUtil.send(viewer, "<yellow>Type the team color in chat.");
				ColorUtil.send(viewer, "<gray>Examples: <white>red</white>, <white>&a</white>, <white>#00ffaa</white>");
				ColorUtil.send(viewer, "<gray>Type <white>cancel <gray>to abort.");
			} else if (result == TeamManager.ActionResult.NOT_LEADER) {
				ColorUtil.send(viewer, "<red>Only the leader or co-leader can change team color.");
			} else {
				ColorUtil.send(viewer, "<red>Unable to start color change.");
			}
			return;
		}
		if (slot == 17) {
			TeamManager.ActionResult result = teamManager.requestMaxSizePrompt(viewer);
			if (result == TeamManager.ActionResult.OK) {
				viewer.closeInventory();
				ColorUtil.send(viewer, "<yellow>Type the new team size in chat.");
				// The minimum of 2 appears only in this message, while the maximum is read from
				// TeamManager.
				ColorUtil.send(viewer, "<gray>Minimum: <white>2</white>, Maximum: <white>" + teamManager.getMaxTeamSize() + "</white>.");
				ColorUtil.send(viewer, "<gray>Type <white>cancel <gray>to abort.");
			} else if (result == TeamManager.ActionResult.NOT_LEADER) {
				ColorUtil.send(viewer, "<red>Only the leader or co-leader can change team size.");
			} else {
				ColorUtil.send(viewer, "<red>Unable to start team size change.");
			}
		}

	}
}
