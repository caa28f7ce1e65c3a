/*
 * Skips the night as soon as one player gets into a bed. A monitor-priority bed-enter listener
 * hands off to a task run through the scheduler. That task checks the config-driven conditions,
 * sets the world time to 0, optionally clears the weather, wakes every sleeper in the world and
 * announces the skip. Settings are read from sleep.yml in onEnable before the listener is
 * registered. lastSkipDayByWorld limits each world to one skip per day index and is emptied on
 * disable.
 */
package com.fenvonix.lifestealessentials.sleep;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;

public class SleepModule extends AbstractModule implements Listener {

	/**
	 * Keyed by world UID. The value is the world's full time divided by 24000 at the moment of the
	 * last skip. A concurrent map is used, though the shown access all happens inside scheduler
	 * tasks and lifecycle hooks.
	 */
	private final Map<UUID, Long> lastSkipDayByWorld = new ConcurrentHashMap<>();

	/**
	 * These flags are filled by loadSettings, and each one defaults to true when its key is
	 * missing.
	 */
	private boolean enabledInConfig;
	private boolean onlyOverworld;
	private boolean requireNightOrStorm;
	private boolean clearWeather;
	private boolean globalBroadcast;
	private String skipMessage;

	public SleepModule(LifestealEssentialsPlugin plugin) {
		super(plugin);
	}

	@Override
	public String getName() {
		return "sleep";
	}

	@Override
	protected void onEnable() {
		loadSettings();
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
	}

	@Override
	protected void onDisable() {
		HandlerList.unregisterAll(this);
		lastSkipDayByWorld.clear();
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onBedEnter(PlayerBedEnterEvent event) {
		if (!enabledInConfig) {
			return;
		}
		// Only beds the player actually entered count, so rejected attempts never trigger a skip.
		if (event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK) {
			return;
		}

		Player player = event.getPlayer();
		// The work is deferred to a scheduled task rather than done inside the event. trySkipNight
		// therefore re-checks that the player is still online and sleeping, since either can
		// change before the task runs.
		Bukkit.getScheduler().runTask(plugin, () -> trySkipNight(player));
	}

	private void trySkipNight(Player player) {
		if (!enabledInConfig || player == null || !player.isOnline() || !player.isSleeping()) {
			return;
		}

		World world = player.getWorld();
		if (onlyOverworld && world.getEnvironment() != World.Environment.NORMAL) {
			return;
		}
		if (requireNightOrStorm && !isNightOrStorm(world)) {
			return;
		}

		// Skip at most once per in-game day per world
		long dayIndex = world.getFullTime() / 24000L;
		// Example: a full time of 30000 gives day index 1. A later bed entry with a full time of
		// 47999 is still day 1 and returns here, while 48000 gives day 2 and is allowed.
		UUID worldId = world.getUID();
		Long lastSkipDay = lastSkipDayByWorld.get(worldId);
		if (lastSkipDay != null && lastSkipDay == dayIndex) {
			return;
		}
		// The day is recorded before the world is changed, so the skip and its record stay paired.
		lastSkipDayByWorld.put(worldId, dayIndex);

		world.setTime(0L);
		if (clearWeather) {
			world.setStorm(false);
			world.setThundering(false);
			world.setWeatherDuration(0);
			world.setThunderDuration(0);
		}

		wakeSleepingPlayers(world);
		broadcastSkip(player, world);
	}

	private boolean isNightOrStorm(World world) {
		long time = world.getTime();
		// Tick range during which beds can be used at night
		boolean isNight = time >= 12542L && time <= 23458L;
		return isNight || world.hasStorm() || world.isThundering();
	}

	private void wakeSleepingPlayers(World world) {
		for (Player online : world.getPlayers()) {
			if (online.isSleeping()) {
				online.wakeup(false);
			}
		}
	}

	private void broadcastSkip(Player player, World world) {
		String message = skipMessage == null || skipMessage.isBlank()
				? "&7%player% is sleeping. Skipping night..."
				: skipMessage;
		// %player% and %world% are substituted in the raw text before it is converted to a
		// Component.
		Component component = ColorUtil.mm(message.replace("%player%", player.getName()).replace("%world%", world.getName()));

		if (globalBroadcast) {
			// A global broadcast reaches the whole server. Otherwise only players in the affected
			// world see the message.
			Bukkit.getServer().sendMessage(component);
			return;
		}
		for (Player online : world.getPlayers()) {
			online.sendMessage(component);
		}
	}

	private void loadSettings() {
		FileConfiguration cfg = configManager.get("sleep.yml");
		this.enabledInConfig = cfg.getBoolean("enabled", true);
		this.onlyOverworld = cfg.getBoolean("only-overworld", true);
		this.requireNightOrStorm = cfg.getBoolean("require-night-or-storm", true);
		this.clearWeather = cfg.getBoolean("clear-weather", true);
		this.globalBroadcast = cfg.getBoolean("global-broadcast", true);
		// This default matches the fallback in broadcastSkip, which also applies when the
		// configured value is blank.
		this.skipMessage = cfg.getString("skip-message", "&7%player% is sleeping. Skipping night...");
	}
}
