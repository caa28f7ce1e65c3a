/*
 * 27-slot inventory listing a team's invites. render finds the viewer's team and fills the
 * background. It puts up to 18 invite papers in the top two rows, records which slot holds which
 * invited UUID, and adds an info book and a back arrow. Clicking an invite asks
 * TeamManager.revokeInvite, reports the outcome and renders again so the list reflects the change.
 * The constructor renders once, so the inventory is filled before it is opened.
 */
package com.fenvonix.lifestealessentials.team.gui;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.gui.BaseGUI;
import com.fenvonix.lifestealessentials.gui.GuiTheme;
import com.fenvonix.lifestealessentials.gui.ItemBuilder;
import com.fenvonix.lifestealessentials.team.Team;
import com.fenvonix.lifestealessentials.team.TeamManager;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** The team's pending (not yet expired) invites; a leader or co-leader clicks one to withdraw it. */
public class InvitesGUI extends BaseGUI {

	/**
	 * Both fixed slots sit in the bottom row, outside the 0–17 invite area.
	 */
	private static final int BACK_SLOT = 26;
	private static final int INFO_SLOT = 22;

	private final TeamManager teamManager;
	/**
	 * Maps a slot to the invited player; it is cleared on each render so a stale slot cannot
	 * revoke a different invite.
	 */
	private final Map<Integer, UUID> inviteSlots = new HashMap<>();

	public InvitesGUI(LifestealEssentialsPlugin plugin, TeamManager teamManager, Player viewer) {
		super(plugin, viewer, Bukkit.createInventory(null, 27, GuiTheme.title(viewer, "Team Invites")));
		this.teamManager = teamManager;
		render();
	}

	private void render() {
		Team team = teamManager.getTeamByPlayer(viewer.getUniqueId());
		// Once the viewer has no team, the inventory is closed instead of drawn.
		if (team == null) {
			viewer.closeInventory();
			return;
		}
		GuiTheme.fill(inventory, TeamGuiUtil.fillerPane());
		inviteSlots.clear();
		boolean canManage = teamManager.canManageTeam(viewer, team);
		List<UUID> pending = teamManager.getPendingInvites(team);
		int slot = 0;
		for (UUID target : pending) {
			// Only slots 0–17 hold invites, while the book still counts all pending invites, so it
			// can show more than are listed.
			if (slot >= 18) break;
			// Whole seconds rounded down but never below 1, so 1500 ms shows 1s and 400 ms also
			// shows 1s.
			long seconds = Math.max(1L, teamManager.getInviteRemainingMillis(target) / 1000L);
			inventory.setItem(slot, new ItemBuilder(Material.PAPER)
					.name("<gold>" + TeamGuiUtil.playerName(target))
					.lore(List.of("<gray>Expires in: <white>" + seconds + "s",
							canManage ? "<red>▶ Click to Withdraw" : "<gray>Leader or co-leader can withdraw"))
					.build());
			inviteSlots.put(slot, target);
			slot++;
		}
		inventory.setItem(INFO_SLOT, new ItemBuilder(Material.BOOK)
				.name("<yellow>Pending invites: <white>" + pending.size())
				.lore(List.of("<gray>Invite with <white>/team invite <player>",
						"<gray>Members: <white>" + team.getSize() + "/" + team.getMaxSize()))
				.build());
		inventory.setItem(BACK_SLOT, new ItemBuilder(Material.ARROW).name("<yellow>Back").build());
	}

	@Override
	protected void handleClick(InventoryClickEvent event) {
		int slot = event.getRawSlot();
		if (slot == BACK_SLOT) {
			// The main team menu is opened on the next tick rather than inside the click event.
			Bukkit.getScheduler().runTask(plugin, () -> new TeamMainGUI(plugin, teamManager, viewer).open());
			return;
		}
		UUID target = inviteSlots.get(slot);
		if (target == null) return;
		// Permission is enforced by revokeInvite; the leader hint in the lore is display only.
		switch (teamManager.revokeInvite(viewer, target)) {
			case OK -> ColorUtil.send(viewer, "<yellow>Invite to <white>" + TeamGuiUtil.playerName(target) + "</white> withdrawn.");
			case NOT_LEADER -> ColorUtil.send(viewer, "<red>Only the leader or co-leader can withdraw invites.");
			case NO_INVITE -> ColorUtil.send(viewer, "<red>That invite has already expired.");
			default -> ColorUtil.send(viewer, "<red>Unable to withdraw invite.");
		}
		// Re-rendering drops the withdrawn or expired invite and rebuilds the slot map.
		render();
	}
}
