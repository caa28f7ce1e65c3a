/*
 * Shows a read-only 27-slot view of the viewer's team kills, deaths and power, filled once when
 * the screen is built. Only the back slot reacts to clicks; it reopens the team hub on a later
 * tick.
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
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class TeamStatsGUI extends BaseGUI {

	private final TeamManager teamManager;

	public TeamStatsGUI(LifestealEssentialsPlugin plugin, TeamManager teamManager, Player viewer) {
		super(plugin, viewer, Bukkit.createInventory(null, 27, GuiTheme.title(viewer, "Team Stats")));
		this.teamManager = teamManager;
		render();
	}

	private void render() {
		Team team = teamManager.getTeamByPlayer(viewer.getUniqueId());
		if (team == null) {
			viewer.closeInventory();
			return;
		}
		// Each slot is filled with a pane first, and the three stat items then overwrite the
		// middle of the second row.
		for (int i = 0; i < inventory.getSize(); i++) {
			inventory.setItem(i, TeamGuiUtil.fillerPane());
		}
		// Values are read once at construction, so they are not updated while the screen stays
		// open.
		inventory.setItem(12, new ItemBuilder(Material.DIAMOND_SWORD)
				.name("<aqua>Total Kills")
				.lore(List.of("<white>" + team.getKills()))
				.build());
		inventory.setItem(13, new ItemBuilder(Material.SKELETON_SKULL)
				.name("<red>Total Deaths")
				.lore(List.of("<white>" + team.getDeaths()))
				.build());
		inventory.setItem(14, new ItemBuilder(Material.BLAZE_POWDER)
				.name("<gold>Power")
				.lore(List.of("<white>" + team.getPower()))
				.build());
		inventory.setItem(26, new ItemBuilder(Material.ARROW).name("<yellow>Back").build());
	}

	@Override
	protected void handleClick(InventoryClickEvent event) {
		// Clicks on any other slot are ignored by this handler.
		if (event.getRawSlot() == 26) {
			Bukkit.getScheduler().runTask(plugin, () -> new TeamMainGUI(plugin, teamManager, viewer).open());
		}
	}
}
