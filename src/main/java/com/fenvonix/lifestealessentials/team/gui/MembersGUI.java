/*
 * Shows the viewer's team as a menu of player heads, ordered leader first, then co-leaders, then
 * members by name, and acts on clicks on those heads. The constructor calls render once, and
 * render runs again after each role change. Each render rebuilds memberSlots, which maps a slot to
 * a member UUID; handleClick reads that map to find the player that was clicked. A right click
 * opens a kick confirmation, a left click toggles co-leader, and the last slot returns to the team
 * main menu. Each new menu is opened from a scheduled task.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class MembersGUI extends BaseGUI {

	private final TeamManager teamManager;
	/**
	 * Maps a slot to the member shown there. It is cleared and refilled on every render, so a
	 * click always resolves against the heads now on screen.
	 */
	private final Map<Integer, UUID> memberSlots = new HashMap<>();

	public MembersGUI(LifestealEssentialsPlugin plugin, TeamManager teamManager, Player viewer) {
		super(plugin, viewer, Bukkit.createInventory(null, size(teamManager), GuiTheme.title(viewer, "Team Members")));
		this.teamManager = teamManager;
		render();
	}

	private static int size(TeamManager teamManager) {
		// Rounds the max team size up to whole rows and adds one row for the Back button, capped
		// at six rows. For example, a max of 10 gives (18/9)*9+9 = 27 slots, and a max of 50 gives
		// 63, which is capped to 54.
		return Math.min(54, ((teamManager.getMaxTeamSize() + 8) / 9) * 9 + 9);
	}

	private void render() {
		Team team = teamManager.getTeamByPlayer(viewer.getUniqueId());
		// A viewer who has left the team gets the menu closed instead of a stale list.
		if (team == null) {
			viewer.closeInventory();
			return;
		}
		// Filling first overwrites every slot, so heads from a previous render do not linger when
		// the member list shrinks.
		GuiTheme.fill(inventory, TeamGuiUtil.fillerPane());
		memberSlots.clear();
		boolean viewerIsLeader = teamManager.isLeader(viewer.getUniqueId(), team);
		boolean viewerCanManage = teamManager.canManageTeam(viewer, team);
		List<UUID> members = new ArrayList<>(team.getMembers());
		// Sorts by rank (0, 1 or 2), then by display name ignoring case, so "alex" and "Bob" sort
		// as a, b.
		members.sort(Comparator.comparingInt((UUID id) -> rank(team, id)).thenComparing(TeamGuiUtil::playerName, String.CASE_INSENSITIVE_ORDER));
		int slot = 0;
		for (UUID member : members) {
			// Stops before the bottom row, so members beyond the grid are not shown. A 27-slot
			// menu shows at most 18.
			if (slot >= inventory.getSize() - 9) break;
			List<String> lore = new ArrayList<>();
			lore.add("<gray>Role: <white>" + roleName(team, member));
			lore.add(Bukkit.getPlayer(member) != null ? "<green>● Online" : "<red>● Offline");
			boolean self = member.equals(viewer.getUniqueId());
			boolean isLeader = member.equals(team.getLeader());
			// These lines are only hints. The real permission checks happen again in handleClick
			// and TeamManager.
			if (!self && !isLeader) {
				if (viewerIsLeader) {
					lore.add(team.getCoLeaders().contains(member) ? "<yellow>▶ Left Click to Demote" : "<yellow>▶ Left Click to Promote to Co-Leader");
				}
				// A manager who is not the leader sees the kick hint only for plain members, not
				// for co-leaders.
				if (viewerIsLeader || (viewerCanManage && !team.getCoLeaders().contains(member))) {
					lore.add("<red>▶ Right Click to Kick");
				}
			}
			inventory.setItem(slot, new ItemBuilder(head(member)).name("<gold>" + TeamGuiUtil.playerName(member)).lore(lore).build());
			memberSlots.put(slot, member);
			slot++;
		}
		// The Back arrow always sits in the last slot, which the member loop never reaches.
		inventory.setItem(inventory.getSize() - 1, new ItemBuilder(Material.ARROW).name("<yellow>Back").build());
	}

	private static int rank(Team team, UUID id) {
		// 0 = leader, 1 = co-leader, 2 = anyone else. Both the sort and roleName use this value.
		return id.equals(team.getLeader()) ? 0 : team.getCoLeaders().contains(id) ? 1 : 2;
	}

	private static String roleName(Team team, UUID id) {
		return switch (rank(team, id)) {
			case 0 -> "Leader";
			case 1 -> "Co-Leader";
			default -> "Member";
		};
	}

	private static ItemStack head(UUID member) {
		ItemStack head = new ItemStack(Material.PLAYER_HEAD);
		// Only sets the owner when the meta really is a SkullMeta; otherwise a plain head is
		// returned.
		if (head.getItemMeta() instanceof SkullMeta meta) {
			meta.setOwningPlayer(Bukkit.getOfflinePlayer(member));
			head.setItemMeta(meta);
		}
		return head;
	}

	@Override
	protected void handleClick(InventoryClickEvent event) {
		// Raw slots for the player's own inventory are at or above the menu size, so those clicks
		// match neither the Back slot nor any entry in memberSlots.
		int slot = event.getRawSlot();
		if (slot == inventory.getSize() - 1) {
			// The next menu is opened from a scheduled task rather than by switching inventories
			// inside the click handler.
			Bukkit.getScheduler().runTask(plugin, () -> new TeamMainGUI(plugin, teamManager, viewer).open());
			return;
		}
		UUID member = memberSlots.get(slot);
		Team team = teamManager.getTeamByPlayer(viewer.getUniqueId());
		// Ignores empty or filler slots, viewers no longer in a team, viewers who cannot manage
		// the team, and clicks on the viewer's own head.
		if (member == null || team == null || !teamManager.canManageTeam(viewer, team) || member.equals(viewer.getUniqueId())) {
			return;
		}
		// A Bedrock sneak or shift left-click counts as a right click here. Confirming runs the
		// kick and reports the result. Cancelling reopens a fresh members menu.
		if (event.getClick() == ClickType.RIGHT || BedrockUtil.isBedrockSneakLeftClick(viewer, event.getClick())) {
			String name = TeamGuiUtil.playerName(member);
			Bukkit.getScheduler().runTask(plugin, () -> new ConfirmGUI(plugin, viewer, "<red>Kick " + name + "?",
					() -> sendKickResult(teamManager.kick(viewer, member), name),
					() -> Bukkit.getScheduler().runTask(plugin, () -> new MembersGUI(plugin, teamManager, viewer).open())
			).open());
			return;
		}
		if (event.getClick() == ClickType.LEFT) {
			switch (teamManager.toggleCoLeader(viewer, member)) {
				// The co-leader set is read after the toggle, so the message reports the member's
				// new role.
				case OK -> ColorUtil.send(viewer, team.getCoLeaders().contains(member)
						? "<green>" + TeamGuiUtil.playerName(member) + " is now a co-leader."
						: "<yellow>" + TeamGuiUtil.playerName(member) + " is no longer a co-leader.");
				case NOT_LEADER -> ColorUtil.send(viewer, "<red>Only the leader can change roles.");
				case CANNOT_TARGET_LEADER -> ColorUtil.send(viewer, "<red>You cannot change the leader's role.");
				default -> ColorUtil.send(viewer, "<red>Unable to change role.");
			}
			// Redraws in place so the lore and the order reflect the changed role.
			render();
		}
	}

	/**
	 * Turns a kick result into a chat message; any result not listed gets the generic failure
	 * text.
	 */
	private void sendKickResult(TeamManager.ActionResult result, String name) {
		switch (result) {
			case OK -> ColorUtil.send(viewer, "<green>Kicked <white>" + name + "</white> from the team.");
			case NOT_LEADER -> ColorUtil.send(viewer, "<red>Only the leader can kick a co-leader.");
			case CANNOT_TARGET_LEADER -> ColorUtil.send(viewer, "<red>You cannot kick the leader.");
			case TARGET_NOT_IN_TEAM -> ColorUtil.send(viewer, "<red>That player is not in your team.");
			default -> ColorUtil.send(viewer, "<red>Unable to kick player.");
		}
	}
}
