/*
 * Shows a 27-slot team hub inventory whose icons depend on the viewer's role, and routes each
 * click to the matching team screen or action. The constructor calls render, which places the
 * icons. handleClick later compares the clicked raw slot with the same slot layout from
 * TeamManager. Viewers who can manage the team get every button. Other members get barrier icons
 * everywhere except the members list and ender chest. Leaving or disbanding goes through a
 * ConfirmGUI, whose cancel path reopens a fresh hub.
 */
package com.fenvonix.lifestealessentials.team.gui;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.ConfirmGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.team.Team;
import com.fenvonix.lifestealessentials.team.TeamManager;
import com.fenvonix.lifestealessentials.util.BedrockUtil;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

public class TeamMainGUI extends BaseGUI {

	private final TeamManager teamManager;

	public TeamMainGUI(LifestealEssentialsPlugin plugin, TeamManager teamManager, Player viewer) {
		// 27 slots is three rows of nine; render runs inside the constructor so the contents are
		// in place before open is called.
		super(plugin, viewer, Bukkit.createInventory(null, 27, GuiTheme.title(viewer, "Team Hub")));
		this.teamManager = teamManager;
		render();
	}

	private void render() {
		// The team is looked up again on every render; if the viewer has no team they get a
		// message and the inventory is closed instead of being drawn.
		Team team = teamManager.getTeamByPlayer(viewer.getUniqueId());
		if (team == null) {
			ColorUtil.send(viewer, "<red>You are not in a team.");
			viewer.closeInventory();
			return;
		}
		// Slot positions come from TeamManager rather than constants, so render and handleClick
		// both read the same layout and a click lands on the icon shown there.
		TeamManager.TeamMainGuiSlots slots = teamManager.teamMainGuiSlots();
		GuiTheme.fill(inventory, TeamGuiUtil.fillerPane());
		// canManage picks the whole layout, while canDisband only decides whether the last button
		// reads disband or leave.
		boolean canManage = teamManager.canManageTeam(viewer, team);
		boolean canDisband = teamManager.isLeader(viewer.getUniqueId(), team);
		int inviteCount = teamManager.getPendingInviteCount(viewer.getUniqueId());
		// The non-manager layout still shows a working members icon, which matches handleClick
		// letting members open only the members list and the ender chest.
		if (!canManage) {
			ItemBuilder locked = new ItemBuilder(Material.BARRIER)
					.name("<red>Locked")
					.lore(List.of("<gray>Members can only access", "<gray>the ender chest and members list."));
			inventory.setItem(slots.overview(), locked.build());
			inventory.setItem(slots.stats(), locked.build());
			inventory.setItem(slots.members(), new ItemBuilder(Material.PLAYER_HEAD)
					.name("<green>Members")
					.lore(List.of("<gray>Members: <white>" + team.getSize() + "/" + team.getMaxSize(), "<yellow>▶ Click to View"))
					.build());
			inventory.setItem(slots.home(), locked.build());
			inventory.setItem(slots.invites(), locked.build());
			inventory.setItem(slots.settings(), locked.build());
			inventory.setItem(slots.leaveOrDisband(), locked.build());
		} else {
			inventory.setItem(slots.overview(), new ItemBuilder(Material.NETHER_STAR)
					.name("<yellow>Team: " + team.getDisplayName())
					.lore(List.of(
							"<gray>Leader: <white>" + TeamGuiUtil.playerName(team.getLeader()),
							"<gray>Members: <white>" + team.getSize() + "/" + team.getMaxSize(),
							"<gray>Friendly Fire: <white>" + (team.isFriendlyFire() ? "On" : "Off"),
							"<gray>Created: <white>" + TeamGuiUtil.createdDate(team),
							"<yellow>▶ Click to View"))
					.build());
			inventory.setItem(slots.stats(), new ItemBuilder(Material.CLOCK)
					.name("<aqua>Team Stats")
					.lore(List.of(
							"<gray>Total Kills: <white>" + team.getKills(),
							"<gray>Total Deaths: <white>" + team.getDeaths(),
							"<gray>Power: <white>" + team.getPower(),
							"<yellow>▶ Click to View"))
					.build());
			inventory.setItem(slots.members(), new ItemBuilder(Material.PLAYER_HEAD)
					.name("<green>Members")
					.lore(List.of("<gray>Members: <white>" + team.getSize() + "/" + team.getMaxSize(), "<yellow>▶ Click to View"))
					.build());
		}
		// The ender chest icon is placed after the branch, so both roles get it.
		inventory.setItem(slots.enderChest(), new ItemBuilder(Material.ENDER_CHEST)
				.name("<dark_purple>Team EnderChest")
				.lore(List.of("<gray>Shared team storage", "<yellow>▶ Click to Open"))
				.build());
		if (canManage) {
			// The lore only reports whether a home exists, not where it is.
			inventory.setItem(slots.home(), new ItemBuilder(Material.RED_BED)
					.name("<red>Team Home")
					.lore(List.of(
							"<gray>Home: <white>" + (team.getTeamHome() == null ? "Not set" : "Set"),
							"<yellow>▶ Left Click to Teleport",
							"<yellow>▶ Right Click to Set (Leader/Co-Leader)"))
					.build());
			inventory.setItem(slots.invites(), new ItemBuilder(Material.CHEST)
					.name("<gold>Invites")
					.lore(List.of("<gray>Pending invites: <white>" + inviteCount, "<yellow>▶ Click to View"))
					.build());
			inventory.setItem(slots.settings(), new ItemBuilder(Material.COMPARATOR)
					.name("<light_purple>Team Settings")
					.lore(List.of("<gray>Friendly Fire", "<gray>Manage roles", "<gray>Rename team", "<yellow>▶ Click to Open", "<green>Leader/Co-Leader Access"))
					.build());
			if (canDisband) {
				inventory.setItem(slots.leaveOrDisband(), new ItemBuilder(Material.BARRIER)
						.name("<dark_red>Disband Team")
						.lore(List.of("<yellow>▶ Click to Confirm"))
						.build());
			} else {
				inventory.setItem(slots.leaveOrDisband(), new ItemBuilder(Material.OAK_DOOR)
						.name("<red>Leave Team")
						.lore(List.of("<yellow>▶ Click to Confirm"))
						.build());
			}
		}
	}

	@Override
	protected void handleClick(InventoryClickEvent event) {
		// Raw slots number the top inventory from 0, so the value can be compared directly with
		// the layout slots.
		int slot = event.getRawSlot();
		TeamManager.TeamMainGuiSlots slots = teamManager.teamMainGuiSlots();
		// Team and permission are re-read at click time because membership or role may have
		// changed since the icons were drawn.
		Team team = teamManager.getTeamByPlayer(viewer.getUniqueId());
		if (team == null) {
			viewer.closeInventory();
			return;
		}
		boolean canManage = teamManager.canManageTeam(viewer, team);
		if (!canManage) {
			if (slot == slots.enderChest()) {
				// runTask defers opening the next screen to a later tick, so it does not happen
				// inside the current click event.
				Bukkit.getScheduler().runTask(plugin, () -> TeamEnderChestGUI.open(plugin, teamManager, viewer));
				return;
			}
			if (slot == slots.members()) {
				Bukkit.getScheduler().runTask(plugin, () -> new MembersGUI(plugin, teamManager, viewer).open());
				return;
			}
			// Any other slot, filler panes included, only produces this message for a non-manager.
			ColorUtil.send(viewer, "<red>Members can only access the team ender chest and member list.");
			return;
		}
		if (slot == slots.overview()) {
			Bukkit.getScheduler().runTask(plugin, () -> new TeamInfoGUI(plugin, teamManager, viewer).open());
			return;
		}
		if (slot == slots.stats()) {
			Bukkit.getScheduler().runTask(plugin, () -> new TeamStatsGUI(plugin, teamManager, viewer).open());
			return;
		}
		if (slot == slots.members()) {
			Bukkit.getScheduler().runTask(plugin, () -> new MembersGUI(plugin, teamManager, viewer).open());
			return;
		}
		if (slot == slots.enderChest()) {
			Bukkit.getScheduler().runTask(plugin, () -> TeamEnderChestGUI.open(plugin, teamManager, viewer));
			return;
		}
		if (slot == slots.home()) {
			// Bedrock players cannot right click, so a sneaking left click also sets the home
			if (event.getClick() == ClickType.RIGHT || BedrockUtil.isBedrockSneakLeftClick(viewer, event.getClick())) {
				// Setting the home redraws this same inventory so the home lore switches to Set
				// without opening a new screen.
				TeamGuiUtil.sendSetHomeResult(viewer, teamManager.setTeamHome(viewer));
				render();
			} else {
				// Any other click type on the home icon, such as a plain left click, asks for a
				// teleport instead.
				TeamGuiUtil.sendTeamHomeResult(viewer, teamManager, teamManager.requestTeamHome(viewer));
			}
			return;
		}
		if (slot == slots.invites()) {
			Bukkit.getScheduler().runTask(plugin, () -> new InvitesGUI(plugin, teamManager, viewer).open());
			return;
		}
		if (slot == slots.settings()) {
			Bukkit.getScheduler().runTask(plugin, () -> new TeamSettingsGUI(plugin, teamManager, viewer).open());
			return;
		}
		if (slot == slots.leaveOrDisband()) {
			// No scheduling is done here because openConfirmLeaveOrDisband schedules the confirm
			// screen itself.
			openConfirmLeaveOrDisband(team);
		}
	}

	private void openConfirmLeaveOrDisband(Team team) {
		// Leader status is checked again here instead of trusting the icon, so a leader always
		// confirms a disband and anyone else a leave.
		boolean disband = teamManager.isLeader(viewer.getUniqueId(), team);
		Runnable confirm = disband
				? () -> handleResult(teamManager.disband(viewer), "<red>Team disbanded.")
				: () -> handleResult(teamManager.leaveTeam(viewer), "<yellow>You left your team.");
		// The confirm runnable carries out the action; the cancel runnable reopens a newly built
		// hub, which re-reads the team state.
		Bukkit.getScheduler().runTask(plugin, () -> new ConfirmGUI(
				plugin,
				viewer,
				disband ? "<dark_red>Confirm Disband" : "<red>Confirm Leave",
				confirm,
				() -> Bukkit.getScheduler().runTask(plugin, () -> new TeamMainGUI(plugin, teamManager, viewer).open())
		).open());
	}

	/**
	 * Only OK prints the success text; every other ActionResult gets the same generic failure
	 * message.
	 */
	private void handleResult(TeamManager.ActionResult result, String successMessage) {
		if (result == TeamManager.ActionResult.OK) {
			ColorUtil.send(viewer, successMessage);
			return;
		}
		ColorUtil.send(viewer, "<red>Unable to complete action.");
	}
}
