/*
 * Serves several commands from one executor, choosing the action by the registered command name
 * rather than the typed alias. The commands cover teleporting to spawn, setting spawn, a /set
 * umbrella, and the pos1/pos2/create/delete flow for spawn areas and PvP areas. Each action
 * delegates to SpawnManager and turns its boolean or enum result into a player message. Non-player
 * senders are turned away before any dispatch. Tab completion offers the same subcommands, plus
 * existing area names after delete or remove.
 */
package com.fenvonix.lifestealessentials.spawn;

import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SpawnCommand implements CommandExecutor, TabCompleter {

	private final SpawnManager spawnManager;

	public SpawnCommand(SpawnManager spawnManager) {
		this.spawnManager = spawnManager;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Every action needs a Player, for its location or permissions, so the console gets a
		// plain-text refusal instead.
		if (!(sender instanceof Player player)) {
			sender.sendMessage("Only players can use this command.");
			return true;
		}

		// command.getName() is the name from plugin.yml, so aliases reach the same branches.
		String commandName = command.getName().toLowerCase();
		if (commandName.equals("spawn")) {
			handleSpawn(player);
			return true;
		}
		if (commandName.equals("setspawn")) {
			handleSetSpawn(player);
			return true;
		}
		if (commandName.equals("set")) {
			// /set spawn reuses handleSetSpawn, including its permission check.
			if (args.length == 1 && args[0].equalsIgnoreCase("spawn")) {
				handleSetSpawn(player);
				return true;
			}
			if (args.length == 1 && (args[0].equalsIgnoreCase("teamhome") || args[0].equalsIgnoreCase("team-home"))) {
				// /set teamhome (or team-home) is forwarded as "team sethome" and run as the
				// player, so that command applies its own permission rules.
				player.performCommand("team sethome");
				return true;
			}
			ColorUtil.send(player, "<yellow>Usage: /set spawn | /set teamhome");
			return true;
		}
		if (commandName.equals("spawn-area")) {
			handleAreaCommand(player, args, false);
			return true;
		}
		if (commandName.equals("pvp-area")) {
			handleAreaCommand(player, args, true);
			return true;
		}
		// Returning false lets Bukkit show the command's configured usage text.
		return false;
	}

	private void handleSpawn(Player player) {
		if (!player.hasPermission("aiols.spawn.use")) {
			ColorUtil.send(player, "<red>You do not have permission.");
			return;
		}

		// Only the three failure results get their own messages. Any other result is treated as an
		// accepted teleport request.
		SpawnManager.TeleportResult result = spawnManager.requestTeleport(player);
		if (result == SpawnManager.TeleportResult.IN_COMBAT) {
			ColorUtil.send(player, "<red>You cannot use /spawn while in combat.");
			return;
		}
		if (result == SpawnManager.TeleportResult.SPAWN_NOT_SET) {
			ColorUtil.send(player, "<red>Spawn is not set. Ask staff to run /setspawn.");
			return;
		}
		if (result == SpawnManager.TeleportResult.SPAWN_WORLD_UNAVAILABLE) {
			ColorUtil.send(player, "<red>Spawn world is not loaded. Load that world, then try /spawn again.");
			return;
		}
		ColorUtil.send(player, "<yellow>Teleporting to spawn. Do not move.");
	}

	private void handleSetSpawn(Player player) {
		if (!player.hasPermission("aiols.spawn.set")) {
			ColorUtil.send(player, "<red>You do not have permission.");
			return;
		}

		// setSpawn reports false when it refuses the location, and the player is told nothing was
		// saved.
		if (!spawnManager.setSpawn(player.getLocation())) {
			ColorUtil.send(player, "<red>Unable to set spawn here.");
			return;
		}
		ColorUtil.send(player, "<green>Spawn location set.");
	}

	/**
	 * pvpArea only chooses which SpawnManager methods run and the wording of the messages. Both
	 * area commands require the same permission as /setspawn.
	 */
	private void handleAreaCommand(Player player, String[] args, boolean pvpArea) {
		if (!player.hasPermission("aiols.spawn.set")) {
			ColorUtil.send(player, "<red>You do not have permission.");
			return;
		}
		if (args.length == 0) {
			sendAreaUsage(player, pvpArea);
			return;
		}

		// Lowercasing with Locale.ROOT lets input such as "POS1" or "Create" match the cases below
		// no matter what the server locale is.
		String sub = args[0].toLowerCase(Locale.ROOT);
		switch (sub) {
			case "pos1" -> {
				boolean ok = pvpArea ? spawnManager.setPvpPos1(player) : spawnManager.setSpawnPos1(player);
				if (ok) {
					ColorUtil.send(player, "<green>" + (pvpArea ? "PvP" : "Spawn") + " area pos1 set.");
				} else {
					ColorUtil.send(player, "<red>Unable to set pos1.");
				}
			}
			case "pos2" -> {
				boolean ok = pvpArea ? spawnManager.setPvpPos2(player) : spawnManager.setSpawnPos2(player);
				if (ok) {
					ColorUtil.send(player, "<green>" + (pvpArea ? "PvP" : "Spawn") + " area pos2 set.");
				} else {
					ColorUtil.send(player, "<red>Unable to set pos2.");
				}
			}
			// Only args[1] is used as the name, so "/spawn-area create main hub" creates an area
			// named "main".
			case "create" -> {
				if (args.length < 2) {
					sendAreaUsage(player, pvpArea);
					return;
				}
				String name = args[1];
				SpawnManager.CreateAreaResult result = pvpArea
						? spawnManager.createPvpArea(player, name)
						: spawnManager.createSpawnArea(player, name);
				// Any result without a case here falls through to the empty default, and the
				// player gets no message.
				switch (result) {
					case CREATED -> ColorUtil.send(player, "<green>" + (pvpArea ? "PvP" : "Spawn") + " area <white>" + name + "<green> created.");
					case MISSING_POSITIONS -> ColorUtil.send(player, "<red>Set both pos1 and pos2 first.");
					case DIFFERENT_WORLDS -> ColorUtil.send(player, "<red>pos1 and pos2 must be in the same world.");
					case INVALID_NAME -> ColorUtil.send(player, "<red>Area name is invalid.");
					case INVALID_SELECTION -> ColorUtil.send(player, "<red>Area selection is invalid.");
					case PVP_NOT_INSIDE_SPAWN -> ColorUtil.send(player, "<red>PvP area must be fully inside a spawn area.");
					default -> {
					}
				}
			}
			// "remove" is accepted as a synonym, although tab completion only suggests "delete".
			case "delete", "remove" -> {
				if (args.length < 2) {
					sendAreaUsage(player, pvpArea);
					return;
				}
				String name = args[1];
				SpawnManager.DeleteAreaResult result = pvpArea
						? spawnManager.deletePvpArea(name)
						: spawnManager.deleteSpawnArea(name);
				switch (result) {
					case DELETED -> ColorUtil.send(player, "<green>" + (pvpArea ? "PvP" : "Spawn") + " area <white>" + name + "<green> deleted.");
					case NOT_FOUND -> ColorUtil.send(player, "<red>" + (pvpArea ? "PvP" : "Spawn") + " area <white>" + name + "<red> does not exist.");
					case INVALID_NAME -> ColorUtil.send(player, "<red>Area name is invalid.");
					default -> {
					}
				}
			}
			// An unknown subcommand shows the usage lines for whichever area type was invoked.
			default -> sendAreaUsage(player, pvpArea);
		}
	}

	private void sendAreaUsage(Player player, boolean pvpArea) {
		if (pvpArea) {
			ColorUtil.send(player, "<yellow>/pvp-area pos1");
			ColorUtil.send(player, "<yellow>/pvp-area pos2");
			ColorUtil.send(player, "<yellow>/pvp-area create <name>");
			ColorUtil.send(player, "<yellow>/pvp-area delete <name>");
			return;
		}
		ColorUtil.send(player, "<yellow>/spawn-area pos1");
		ColorUtil.send(player, "<yellow>/spawn-area pos2");
		ColorUtil.send(player, "<yellow>/spawn-area create <name>");
		ColorUtil.send(player, "<yellow>/spawn-area delete <name>");
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		String cmd = command.getName().toLowerCase(Locale.ROOT);
		if (cmd.equals("set")) {
			if (args.length == 1) {
				String typed = args[0].toLowerCase(Locale.ROOT);
				// The list is copied into an ArrayList because removeIf cannot modify the fixed
				// list from List.of. For example, typing "t" leaves only "teamhome".
				List<String> options = new ArrayList<>(List.of("spawn", "teamhome"));
				options.removeIf(value -> !value.startsWith(typed));
				return options;
			}
			return List.of();
		}
		if (!cmd.equals("spawn-area") && !cmd.equals("pvp-area")) {
			return List.of();
		}

		if (args.length == 1) {
			String typed = args[0].toLowerCase(Locale.ROOT);
			List<String> options = List.of("pos1", "pos2", "create", "delete");
			List<String> result = new ArrayList<>();
			for (String option : options) {
				if (option.startsWith(typed)) {
					result.add(option);
				}
			}
			return result;
		}

		// The second argument is completed only for delete or remove, using the names SpawnManager
		// currently holds for the matching area type.
		if (args.length == 2) {
			String sub = args[0].toLowerCase(Locale.ROOT);
			if (!sub.equals("delete") && !sub.equals("remove")) {
				return List.of();
			}
			String typed = args[1].toLowerCase(Locale.ROOT);
			List<String> names = cmd.equals("pvp-area")
					? spawnManager.getPvpAreaNames()
					: spawnManager.getSpawnAreaNames();
			List<String> result = new ArrayList<>();
			for (String name : names) {
				// The match ignores case but returns each name as stored. For example, typing "ma"
				// suggests "MainHub".
				if (name.toLowerCase(Locale.ROOT).startsWith(typed)) {
					result.add(name);
				}
			}
			return result;
		}
		// A third or later argument gets no suggestions.
		return List.of();
	}
}
