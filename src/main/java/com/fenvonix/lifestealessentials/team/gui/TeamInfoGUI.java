/*
 * Shows a read-only summary of the viewer's team in a 27-slot menu: name and creation date, leader
 * and co-leaders, member count and invites, friendly fire, home location, and kills, deaths and
 * power. The contents are built once, in the constructor, so they do not refresh while open. Slot
 * 26 (Back) is the only slot that reacts to clicks.
 */
package com.fenvonix.lifestealessentials.team.gui;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.team.Team;
import com.fenvonix.lifestealessentials.team.TeamManager;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class TeamInfoGUI extends BaseGUI {

	private final TeamManager teamManager;

	public TeamInfoGUI(LifestealEssentialsPlugin plugin, TeamManager teamManager, Player viewer) {
		super(plugin, viewer, Bukkit.createInventory(null, 27, GuiTheme.title(viewer, "Team Info")));
		this.teamManager = teamManager;
		render();
	}

	private void render() {
		Team team = teamManager.getTeamByPlayer(viewer.getUniqueId());
		// A viewer with no team gets the menu closed instead of an empty summary.
		if (team == null) {
			viewer.closeInventory();
			return;
		}
		GuiTheme.fill(inventory, TeamGuiUtil.fillerPane());
		inventory.setItem(10, new ItemBuilder(Material.NETHER_STAR)
				.name("<yellow>Team: " + team.getDisplayName())
				.lore(List.of("<gray>Created: <white>" + TeamGuiUtil.createdDate(team)))
				.build());
		inventory.setItem(11, new ItemBuilder(Material.GOLDEN_HELMET)
				.name("<gold>Leader")
				.lore(List.of("<white>" + TeamGuiUtil.playerName(team.getLeader()),
						"<gray>Co-Leaders: <white>" + (team.getCoLeaders().isEmpty() ? "None"
								: String.join(", ", team.getCoLeaders().stream().map(TeamGuiUtil::playerName).sorted().toList()))))
				.build());
		inventory.setItem(12, new ItemBuilder(Material.PLAYER_HEAD)
				.name("<green>Members")
				.lore(List.of("<gray>Members: <white>" + team.getSize() + "/" + team.getMaxSize(),
						"<gray>Pending invites: <white>" + teamManager.getPendingInviteCount(viewer.getUniqueId())))
				.build());
		inventory.setItem(14, new ItemBuilder(Material.IRON_SWORD)
				.name("<light_purple>Friendly Fire")
				.lore(List.of("<white>" + (team.isFriendlyFire() ? "On" : "Off")))
				.build());
		Location home = team.getTeamHome();
		inventory.setItem(15, new ItemBuilder(Material.RED_BED)
				.name("<red>Team Home")
				.lore(List.of(home == null || home.getWorld() == null ? "<white>Not set"
						: "<white>" + home.getWorld().getName() + " " + home.getBlockX() + ", " + home.getBlockY() + ", " + home.getBlockZ()))
				.build());
		inventory.setItem(16, new ItemBuilder(Material.CLOCK)
				.name("<aqua>Team Stats")
				.lore(List.of("<gray>Kills: <white>" + team.getKills(), "<gray>Deaths: <white>" + team.getDeaths(),
						"<gray>Power: <white>" + team.getPower()))
				.build());
		inventory.setItem(26, new ItemBuilder(Material.ARROW).name("<yellow>Back").build());
	}

	@Override
	protected void handleClick(InventoryClickEvent event) {
		// Slot 26 is the bottom-right slot of the 27-slot menu.
		if (event.getRawSlot() == 26) {
			// The main menu is opened from a scheduled task rather than inside the click handler.
			Bukkit.getScheduler().runTask(plugin, () -> new TeamMainGUI(plugin, teamManager, viewer).open());
		}
	}
}
