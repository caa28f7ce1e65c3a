/*
 * Runs the AFK feature. On enable it reads afk.yml settings, looks up a currency manager among the
 * loaded modules, loads the AFK areas, binds the afkarea command and starts a task that runs once
 * a second. Each tick, a player standing in an area gets a boss-bar countdown that deposits shards
 * and restarts each time it runs out. A player outside any area who has not changed block for the
 * threshold gets repeated titles and an action bar. Move, teleport and quit events keep the shared
 * per-player maps up to date for the tick to read.
 */
package com.fenvonix.lifestealessentials.afk;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;
import com.fenvonix.lifestealessentials.gui.GuiSound;
import com.fenvonix.lifestealessentials.util.ColorUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

public class AfkModule extends AbstractModule implements Listener {

    /**
     * Time in milliseconds of the player's last block change or teleport, used for idle detection
     * outside areas.
     */
    private final Map<UUID, Long> lastMoveAt = new ConcurrentHashMap<>();
    /**
     * Present only while the player is inside an AFK area, and each entry owns that player's boss
     * bar.
     */
    private final Map<UUID, RewardState> rewardStates = new ConcurrentHashMap<>();
    /**
     * Earliest time the next outside-AFK title may show. A missing entry means it may show at
     * once.
     */
    private final Map<UUID, Long> outsideAfkNextTitleAt = new ConcurrentHashMap<>();
    private BukkitTask tickTask;

    private CurrencyManager currencyManager;
    private AfkAreaManager areaManager;
    private AfkAreaCommand areaCommand;

    private long outsideAfkThresholdMillis;
    private long outsideAfkTitleIntervalMillis;

    private long rewardIntervalMillis;
    private int shardsPerReward;
    private String bossbarTitleTemplate;
    private BarColor bossbarColor;
    private BarStyle bossbarStyle;

    private String rewardTitle;
    private String rewardSubtitle;
    private int rewardFadeIn;
    private int rewardStay;
    private int rewardFadeOut;

    private String leaveTitle;
    private String leaveSubtitle;
    private int leaveFadeIn;
    private int leaveStay;
    private int leaveFadeOut;

    private String outsideTitle;
    private String outsideSubtitle;
    private int outsideFadeIn;
    private int outsideStay;
    private int outsideFadeOut;
    private String outsideActionbar;

    public AfkModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "afk";
    }

    @Override
    protected void onEnable() {
        loadSettings();
        // Takes the first CurrencyModule with a non-null manager. If there is none, rewards still
        // show their title and sound but deposit nothing.
        this.currencyManager = plugin.getModuleManager().getModules().stream()
                .filter(module -> module instanceof CurrencyModule)
                .map(module -> ((CurrencyModule) module).getCurrencyManager())
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        this.areaManager = new AfkAreaManager(plugin);
        this.areaManager.load();
        // The area manager has to be loaded before this point because the command holds on to it.
        this.areaCommand = new AfkAreaCommand(this.areaManager);
        registerCommand("afkarea");

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // A delay and period of 20 ticks give about one call per second.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    @Override
    protected void onDisable() {
        // Listeners and the task are stopped first so nothing creates new reward states while the
        // existing boss bars are removed. The removal shows no leave title.
        HandlerList.unregisterAll(this);
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        for (UUID playerId : new ArrayList<>(rewardStates.keySet())) {
            removeRewardState(playerId, false);
        }
        lastMoveAt.clear();
        outsideAfkNextTitleAt.clear();
        currencyManager = null;
        areaManager = null;
        areaCommand = null;
    }

    private void registerCommand(String commandName) {
        PluginCommand command = plugin.getCommand(commandName);
        if (command == null) {
            return;
        }
        command.setExecutor(areaCommand);
        command.setTabCompleter(areaCommand);
    }

    private void tick() {
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            // Players with no timestamp yet, such as those online before enable, are seeded with
            // the current time. Their idle time then counts from this tick instead of triggering
            // the outside title at once.
            if (lastMoveAt.putIfAbsent(playerId, now) == null) {
                outsideAfkNextTitleAt.remove(playerId);
            }
            // With no area manager every player is treated as outside. Inside an area, rewards run
            // whether or not the player has moved recently.
            boolean inAfkArea = areaManager != null && areaManager.isInsideAfkArea(player.getLocation());
            if (inAfkArea) {
                outsideAfkNextTitleAt.remove(playerId);
                RewardState state = rewardStates.get(playerId);
                // A state is created once, on entry, so the first reward comes a full interval
                // after entering.
                if (state == null) {
                    state = createRewardState(player, now);
                    rewardStates.put(playerId, state);
                }
                handleRewardTick(player, state, now);
                continue;
            }

            // Leaving discards the countdown, so re-entering starts a full interval again. The
            // outside-AFK check then runs in the same tick.
            RewardState existing = rewardStates.get(playerId);
            if (existing != null) {
                removeRewardState(playerId, true);
            }
            handleOutsideAfk(player, now);
        }
    }

    private RewardState createRewardState(Player player, long now) {
        // The starting countdown is the interval in whole seconds, e.g. 300000 ms gives "05:00".
        String countdown = formatTimeSeconds((int) (rewardIntervalMillis / 1000L));
        BossBar bar = Bukkit.createBossBar(
                formatMessage(bossbarTitleTemplate, countdown, shardsPerReward),
                bossbarColor,
                bossbarStyle
        );
        bar.addPlayer(player);
        bar.setProgress(1.0D);
        return new RewardState(bar, now + rewardIntervalMillis);
    }

    private void handleRewardTick(Player player, RewardState state, long now) {
        // After a payout, the next reward is scheduled from now and not from the old due time, so
        // a late tick grants one reward rather than catching up several.
        long remainingMillis = state.nextRewardAt - now;
        if (remainingMillis <= 0L) {
            grantReward(player);
            state.nextRewardAt = now + rewardIntervalMillis;
            remainingMillis = rewardIntervalMillis;
        }

        // Rounding up keeps "00:01" on screen until the reward is due, e.g. 1200 ms shows "00:02".
        // Progress is the remaining fraction clamped to 0..1, e.g. 150000 of 300000 gives 0.5.
        int secondsLeft = (int) Math.ceil(remainingMillis / 1000.0D);
        String countdown = formatTimeSeconds(secondsLeft);
        state.bossBar.setTitle(formatMessage(bossbarTitleTemplate, countdown, shardsPerReward));
        state.bossBar.setProgress(Math.max(0.0D, Math.min(1.0D, (double) remainingMillis / (double) rewardIntervalMillis)));
    }

    private void grantReward(Player player) {
        if (currencyManager != null) {
            currencyManager.deposit(player.getUniqueId(), CurrencyType.SHARDS, shardsPerReward);
        }
        player.sendTitle(
                formatMessage(rewardTitle, "", shardsPerReward),
                formatMessage(rewardSubtitle, "", shardsPerReward),
                rewardFadeIn,
                rewardStay,
                rewardFadeOut
        );
        GuiSound.levelUp(player);
    }

    private void handleOutsideAfk(Player player, long now) {
        UUID playerId = player.getUniqueId();
        Long lastMove = lastMoveAt.get(playerId);
        if (lastMove == null) {
            lastMoveAt.put(playerId, now);
            outsideAfkNextTitleAt.remove(playerId);
            return;
        }
        // While the player is under the threshold the title timer is reset, so the first title
        // appears immediately once they become idle again.
        if (now - lastMove < outsideAfkThresholdMillis) {
            outsideAfkNextTitleAt.remove(playerId);
            return;
        }

        // A missing entry defaults to 0, so the title shows as soon as the threshold is crossed
        // and then again each interval. The action bar below is re-sent every tick while the
        // player stays idle.
        long nextTitleAt = outsideAfkNextTitleAt.getOrDefault(playerId, 0L);
        if (now >= nextTitleAt) {
            player.sendTitle(
                    outsideTitle,
                    outsideSubtitle,
                    outsideFadeIn,
                    outsideStay,
                    outsideFadeOut
            );
            outsideAfkNextTitleAt.put(playerId, now + outsideAfkTitleIntervalMillis);
        }

        if (outsideActionbar != null && !outsideActionbar.isBlank()) {
            player.sendActionBar(ColorUtil.mm(outsideActionbar));
        }
    }

    private void removeRewardState(UUID playerId, boolean showLeaveTitle) {
        // Removing the entry first makes repeat calls do nothing. removeAll detaches the bar from
        // its player.
        RewardState state = rewardStates.remove(playerId);
        if (state == null) {
            return;
        }
        state.bossBar.removeAll();

        if (!showLeaveTitle) {
            return;
        }
        // The player is looked up again because callers pass only a UUID.
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            player.sendTitle(
                    formatMessage(leaveTitle, "", shardsPerReward),
                    formatMessage(leaveSubtitle, "", shardsPerReward),
                    leaveFadeIn,
                    leaveStay,
                    leaveFadeOut
            );
        }
    }

    private String formatTimeSeconds(int totalSeconds) {
        // Negative input is clamped to zero, and the result is minutes and seconds padded to two
        // digits, e.g. 125 gives "02:05".
        int minutes = Math.max(0, totalSeconds) / 60;
        int seconds = Math.max(0, totalSeconds) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    private String formatMessage(String template, String countdown, int shards) {
        if (template == null) {
            return "";
        }
        // Placeholders are replaced as plain text, and the shard count is inserted as a decimal
        // number.
        return template
                .replace("%countdown%", countdown == null ? "" : countdown)
                .replace("%shards%", String.valueOf(shards));
    }

    private void loadSettings() {
        FileConfiguration cfg = configManager.get("afk.yml");

        // At least one shard per reward. The interval is read in seconds, converted to
        // milliseconds and floored at 5 s, e.g. 300 gives 300000.
        shardsPerReward = Math.max(1, cfg.getInt("reward.shards", 2));
        rewardIntervalMillis = Math.max(5000L, cfg.getLong("reward.interval-seconds", 300L) * 1000L);
        bossbarTitleTemplate = cfg.getString("reward.bossbar.title", "NEXT REWARD IN §d%countdown%");
        bossbarColor = parseBarColor(cfg.getString("reward.bossbar.color", "PURPLE"), BarColor.PURPLE);
        bossbarStyle = parseBarStyle(cfg.getString("reward.bossbar.style", "SOLID"), BarStyle.SOLID);

        rewardTitle = cfg.getString("reward.title", "§dYOU GOT %shards%");
        rewardSubtitle = cfg.getString("reward.subtitle", "");
        rewardFadeIn = Math.max(0, cfg.getInt("reward.fade-in", 0));
        rewardStay = Math.max(0, cfg.getInt("reward.stay", 40));
        rewardFadeOut = Math.max(0, cfg.getInt("reward.fade-out", 10));

        leaveTitle = cfg.getString("leave.title", "§c§lLEFT AFK ZONE");
        leaveSubtitle = cfg.getString("leave.subtitle", "");
        leaveFadeIn = Math.max(0, cfg.getInt("leave.fade-in", 0));
        leaveStay = Math.max(0, cfg.getInt("leave.stay", 40));
        leaveFadeOut = Math.max(0, cfg.getInt("leave.fade-out", 0));

        // The threshold is read in seconds, but the title interval is read directly in
        // milliseconds. Both are floored at one second.
        outsideAfkThresholdMillis = Math.max(1000L, cfg.getLong("outside-afk.threshold-seconds", 60L) * 1000L);
        outsideAfkTitleIntervalMillis = Math.max(1000L, cfg.getLong("outside-afk.title-interval-millis", 2000L));
        outsideTitle = cfg.getString("outside-afk.title", "§e§lAFK DETECTED");
        outsideSubtitle = cfg.getString("outside-afk.subtitle", "§7Go to an AFK zone to earn rewards!");
        outsideFadeIn = Math.max(0, cfg.getInt("outside-afk.fade-in", 0));
        outsideStay = Math.max(0, cfg.getInt("outside-afk.stay", 40));
        outsideFadeOut = Math.max(0, cfg.getInt("outside-afk.fade-out", 10));
        outsideActionbar = cfg.getString("outside-afk.actionbar", "§e! §7AFK detected! Find an AFK zone for rewards!");
    }

    /**
     * Matching ignores case and surrounding spaces. Blank or unknown names return the fallback.
     */
    private BarColor parseBarColor(String raw, BarColor fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return BarColor.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    private BarStyle parseBarStyle(String raw, BarStyle fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return BarStyle.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Only a change of world or of block coordinates counts. Turning the head or moving within the
     * same block leaves the idle timer running.
     */
    private boolean movedBlock(Location from, Location to) {
        return to != null
                && (from.getWorld() != to.getWorld()
                || from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY()
                || from.getBlockZ() != to.getBlockZ());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        if (movedBlock(from, to)) {
            UUID playerId = event.getPlayer().getUniqueId();
            lastMoveAt.put(playerId, System.currentTimeMillis());
            outsideAfkNextTitleAt.remove(playerId);
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        // Every teleport counts as activity and resets the idle timer and the title schedule.
        UUID playerId = event.getPlayer().getUniqueId();
        lastMoveAt.put(playerId, System.currentTimeMillis());
        outsideAfkNextTitleAt.remove(playerId);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quitting clears all per-player state without a leave title. A rejoining player is seeded
        // again by the next tick.
        UUID playerId = event.getPlayer().getUniqueId();
        lastMoveAt.remove(playerId);
        outsideAfkNextTitleAt.remove(playerId);
        removeRewardState(playerId, false);
    }

    /**
     * nextRewardAt changes in place on each payout, while the boss bar stays the same object until
     * the state is removed.
     */
    private static final class RewardState {
        private final BossBar bossBar;
        private long nextRewardAt;

        private RewardState(BossBar bossBar, long nextRewardAt) {
            this.bossBar = bossBar;
            this.nextRewardAt = nextRewardAt;
        }
    }
}
