/*
 * Runs three kinds of per-player rewards: a day-by-day claim cycle from the "rewards" list,
 * login-streak milestones and kill-streak milestones, all read from dailyrewards.yml on enable.
 * Per-player progress lives in an in-memory map keyed by UUID. It is loaded from
 * player-rewards.yml and rewritten in full on disable, after each death, after each successful
 * claim and after each join that changes the login streak. getRewardData is the entry point that
 * the claim methods and GUIs use: it creates missing records and normalizes claim progress and the
 * login streak against the current system-zone date before returning. Payouts hand over an item,
 * dropping any overflow at the player's location, and run console commands with placeholders.
 * Milestone rewards also deposit money when a currency manager was found.
 */
package com.fenvonix.lifestealessentials.dailyrewards;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.core.AbstractModule;
import com.fenvonix.lifestealessentials.currency.CurrencyManager;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public class DailyRewardsModule extends AbstractModule implements Listener {

    /**
     * Sorted by day in loadRewards. claim compares the next expected day with the list size, so
     * the cycle length is the number of entries, not the largest day value.
     */
    private final List<Reward> rewards = new ArrayList<>();
    /**
     * Only milestones above zero are kept, sorted ascending, and the same holds for the kill list
     * below.
     */
    private final List<ChallengeReward> dailyStreakRewards = new ArrayList<>();
    private final List<ChallengeReward> killStreakRewards = new ArrayList<>();
    /**
     * Entries are only ever added, never removed, and the whole map is written out on every save.
     */
    private final Map<UUID, PlayerRewardData> playerRewardData = new HashMap<>();

    private File playerRewardsFile;
    private FileConfiguration playerRewardsConfig;
    private CurrencyManager currencyManager;

    public DailyRewardsModule(LifestealEssentialsPlugin plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "dailyrewards";
    }

    @Override
    protected void onEnable() {
        configManager.get("dailyrewards.yml");
        loadRewards();
        loadPlayerRewardData();
        // Takes the first CurrencyModule that has a non-null manager. If there is none, the field
        // stays null and payChallengeReward skips money, while items and commands are still paid.
        currencyManager = plugin.getModuleManager().getModules().stream()
                .filter(m -> m instanceof CurrencyModule)
                .map(m -> ((CurrencyModule) m).getCurrencyManager())
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        // Registered only after rewards and player data are loaded, so handlers never see empty
        // lists from a half-finished enable.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    private void loadRewards() {
        // Clearing first lets a repeated load replace the lists instead of appending duplicates.
        rewards.clear();
        dailyStreakRewards.clear();
        killStreakRewards.clear();

        FileConfiguration cfg = configManager.get("dailyrewards.yml");

        List<Map<?, ?>> rewardMaps = cfg.getMapList("rewards");
        for (Map<?, ?> rewardMap : rewardMaps) {
            rewards.add(Reward.fromMap((Map<String, Object>) rewardMap));
        }
        rewards.sort(Comparator.comparingInt(Reward::getDay));

        List<Map<?, ?>> dailyStreakMaps = cfg.getMapList("daily-streak-rewards");
        for (Map<?, ?> map : dailyStreakMaps) {
            ChallengeReward reward = ChallengeReward.fromMap(map, "days");
            // An entry whose milestone is not positive is dropped, so a milestone of 0 can never
            // be listed or claimed.
            if (reward.getMilestone() > 0) {
                dailyStreakRewards.add(reward);
            }
        }
        dailyStreakRewards.sort(Comparator.comparingInt(ChallengeReward::getMilestone));

        List<Map<?, ?>> killStreakMaps = cfg.getMapList("kill-streak-rewards");
        for (Map<?, ?> map : killStreakMaps) {
            ChallengeReward reward = ChallengeReward.fromMap(map, "kills");
            if (reward.getMilestone() > 0) {
                killStreakRewards.add(reward);
            }
        }
        killStreakRewards.sort(Comparator.comparingInt(ChallengeReward::getMilestone));
    }

    private void loadPlayerRewardData() {
        playerRewardsFile = new File(plugin.getDataFolder(), "player-rewards.yml");
        if (!playerRewardsFile.exists()) {
            // The bundled default is copied only when the file is absent, because replace is false
            // and existing player data is never overwritten.
            plugin.saveResource("player-rewards.yml", false);
        }
        playerRewardsConfig = YamlConfiguration.loadConfiguration(playerRewardsFile);

        ConfigurationSection dataSection = playerRewardsConfig.getConfigurationSection("players");
        // With no "players" section, the map stays empty and records are created lazily on join or
        // lookup.
        if (dataSection == null) {
            return;
        }

        for (String uuidString : dataSection.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidString);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            PlayerRewardData data = new PlayerRewardData(uuid);

            // Bukkit's getInt and getLong return 0 for a missing path, so absent fields load as 0,
            // which the refresh and streak logic treat as never claimed and never logged in.
            data.setLastClaimedDay(dataSection.getInt(uuidString + ".lastClaimedDay"));
            data.setLastClaimedTime(dataSection.getLong(uuidString + ".lastClaimedTime"));
            data.setConsecutiveDays(dataSection.getInt(uuidString + ".consecutiveDays"));
            data.setLastLoginDay(dataSection.getLong(uuidString + ".lastLoginDay"));
            data.setLoginStreakDays(dataSection.getInt(uuidString + ".loginStreakDays"));
            data.setCurrentKillStreak(dataSection.getInt(uuidString + ".currentKillStreak"));

            List<Integer> claimedDaily = dataSection.getIntegerList(uuidString + ".claimedDailyMilestones");
            data.getClaimedDailyMilestones().addAll(claimedDaily);

            List<Integer> claimedKills = dataSection.getIntegerList(uuidString + ".claimedKillMilestones");
            data.getClaimedKillMilestones().addAll(claimedKills);

            playerRewardData.put(uuid, data);
        }
    }

    public void savePlayerRewardData() {
        // Removing and recreating the section turns the write into a full snapshot of the map
        // rather than a merge into old keys.
        playerRewardsConfig.set("players", null);
        ConfigurationSection dataSection = playerRewardsConfig.createSection("players");

        for (Map.Entry<UUID, PlayerRewardData> entry : playerRewardData.entrySet()) {
            String uuidString = entry.getKey().toString();
            PlayerRewardData data = entry.getValue();

            dataSection.set(uuidString + ".lastClaimedDay", data.getLastClaimedDay());
            dataSection.set(uuidString + ".lastClaimedTime", data.getLastClaimedTime());
            dataSection.set(uuidString + ".consecutiveDays", data.getConsecutiveDays());
            dataSection.set(uuidString + ".lastLoginDay", data.getLastLoginDay());
            dataSection.set(uuidString + ".loginStreakDays", data.getLoginStreakDays());
            dataSection.set(uuidString + ".currentKillStreak", data.getCurrentKillStreak());
            // Milestones are stored as plain lists so that getIntegerList in loadPlayerRewardData
            // can read them back.
            dataSection.set(uuidString + ".claimedDailyMilestones", new ArrayList<>(data.getClaimedDailyMilestones()));
            dataSection.set(uuidString + ".claimedKillMilestones", new ArrayList<>(data.getClaimedKillMilestones()));
        }

        try {
            playerRewardsConfig.save(playerRewardsFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDisable() {
        // Handlers are unregistered before the final save, so no later event changes the data
        // after it has been written.
        HandlerList.unregisterAll(this);
        savePlayerRewardData();
        currencyManager = null;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        PlayerRewardData data = playerRewardData.computeIfAbsent(event.getPlayer().getUniqueId(), PlayerRewardData::new);
        // updateLoginStreak returns true only on the first login of a new date, so joins write the
        // file at most once per player per day.
        if (updateLoginStreak(data)) {
            savePlayerRewardData();
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();

        PlayerRewardData victimData = getRewardData(victim);
        // A death ends the victim's streak and clears their claimed kill milestones, so the same
        // milestones can be earned again in the next streak.
        if (victimData.getCurrentKillStreak() > 0 || !victimData.getClaimedKillMilestones().isEmpty()) {
            victimData.setCurrentKillStreak(0);
            victimData.getClaimedKillMilestones().clear();
        }

        // Deaths without a player killer, and self-kills, do not raise any streak.
        if (killer != null && !killer.getUniqueId().equals(victim.getUniqueId())) {
            PlayerRewardData killerData = getRewardData(killer);
            // Clamping a stored negative value to 0 means the next kill always gives at least 1;
            // for example, a streak of 4 becomes 5.
            killerData.setCurrentKillStreak(Math.max(0, killerData.getCurrentKillStreak()) + 1);
        }

        savePlayerRewardData();
    }

    /**
     * Returns the live list rather than a copy; DailyStreakRewardsGUI copies it before sorting.
     */
    public List<Reward> getRewards() {
        return rewards;
    }

    public List<ChallengeReward> getDailyStreakRewards() {
        return dailyStreakRewards;
    }

    public List<ChallengeReward> getKillStreakRewards() {
        return killStreakRewards;
    }

    /**
     * Every lookup also normalizes daily-claim progress and may advance the login streak, so
     * callers always see data that is current for today's date.
     */
    public PlayerRewardData getRewardData(Player player) {
        PlayerRewardData data = playerRewardData.computeIfAbsent(
                player.getUniqueId(),
                k -> new PlayerRewardData(player.getUniqueId())
        );
        refreshDailyClaimProgress(data);
        updateLoginStreak(data);
        return data;
    }

    public void open(Player player) {
        new DailyRewardsGUI(plugin, this, player).open();
    }

    public void openRewardsCenter(Player player) {
        new RewardsCenterGUI(plugin, this, player).open();
    }

    /**
     * Succeeds only when the day exists in the reward list, nothing was claimed earlier on the
     * same calendar date, and the day is exactly the one after the last claimed day.
     */
    public ClaimResult claim(Player player, int day) {
        if (rewards.isEmpty()) {
            return ClaimResult.NOT_AVAILABLE;
        }

        Reward reward = null;
        for (Reward candidate : rewards) {
            if (candidate.getDay() == day) {
                reward = candidate;
                break;
            }
        }

        if (reward == null) {
            return ClaimResult.NOT_AVAILABLE;
        }

        PlayerRewardData data = getRewardData(player);
        if (claimedToday(data)) {
            return ClaimResult.ALREADY_CLAIMED_TODAY;
        }

        // After the last reward day the cycle starts again at day 1
        int expectedDay = data.getLastClaimedDay() + 1;
        if (expectedDay > rewards.size()) {
            expectedDay = 1;
            data.setLastClaimedDay(0);
            data.setConsecutiveDays(0);
        }

        // Only the next day in sequence is claimable; if lastClaimedDay is 2, then only day 3
        // returns CLAIMED.
        if (expectedDay != day) {
            return ClaimResult.NOT_AVAILABLE;
        }

        giveRewardItem(player, reward.getItem());
        // The day number fills both the %milestone% and %streak% placeholders.
        runRewardCommands(player, reward.getCommands(), expectedDay);

        data.setLastClaimedDay(day);
        // consecutiveDays mirrors the claimed day number instead of counting separately.
        data.setConsecutiveDays(day);
        // This timestamp drives both claimedToday and the missed-day check in
        // refreshDailyClaimProgress.
        data.setLastClaimedTime(System.currentTimeMillis());

        savePlayerRewardData();
        return ClaimResult.CLAIMED;
    }

    public ChallengeClaimResult claimDailyStreakReward(Player player, int milestone) {
        ChallengeReward reward = findDailyStreakReward(milestone);
        if (reward == null) {
            return ChallengeClaimResult.NOT_FOUND;
        }

        PlayerRewardData data = getRewardData(player);
        // The milestone is unlocked once the login streak reaches it; a streak of 5 can claim
        // milestones 3 and 5 but not 7.
        if (data.getLoginStreakDays() < milestone) {
            return ChallengeClaimResult.NOT_AVAILABLE;
        }
        // updateLoginStreak clears this set when a streak breaks, so each milestone can be claimed
        // once per streak.
        if (data.getClaimedDailyMilestones().contains(milestone)) {
            return ChallengeClaimResult.ALREADY_CLAIMED;
        }

        payChallengeReward(player, reward);
        data.getClaimedDailyMilestones().add(milestone);
        savePlayerRewardData();
        return ChallengeClaimResult.CLAIMED;
    }

    public ChallengeClaimResult claimKillStreakReward(Player player, int milestone) {
        ChallengeReward reward = findKillStreakReward(milestone);
        if (reward == null) {
            return ChallengeClaimResult.NOT_FOUND;
        }

        PlayerRewardData data = getRewardData(player);
        // Uses the kill streak, which onDeath raises and resets; claimed kill milestones are
        // cleared when this player dies.
        if (data.getCurrentKillStreak() < milestone) {
            return ChallengeClaimResult.NOT_AVAILABLE;
        }
        if (data.getClaimedKillMilestones().contains(milestone)) {
            return ChallengeClaimResult.ALREADY_CLAIMED;
        }

        payChallengeReward(player, reward);
        data.getClaimedKillMilestones().add(milestone);
        savePlayerRewardData();
        return ChallengeClaimResult.CLAIMED;
    }

    private void payChallengeReward(Player player, ChallengeReward reward) {
        // Money is paid only when the amount is positive and a currency manager exists; the item
        // and commands are paid either way.
        if (reward.getMoney() > 0 && currencyManager != null) {
            currencyManager.deposit(player.getUniqueId(), CurrencyType.MONEY, reward.getMoney());
        }
        giveRewardItem(player, reward.getItem());
        runRewardCommands(player, reward.getCommands(), reward.getMilestone());
    }

    private void giveRewardItem(Player player, ItemStack item) {
        // addItem returns the stacks that did not fit, and each of them is dropped in the world so
        // nothing is lost with a full inventory. A clone is handed over so that the stored reward
        // item is not the instance placed in the inventory.
        player.getInventory().addItem(item.clone()).forEach((index, rest) -> {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        });
    }

    private void runRewardCommands(Player player, List<String> commands, int milestoneValue) {
        for (String command : commands) {
            // The placeholders are replaced as literal text, and %milestone% and %streak% receive
            // the same number. Commands run as the console, not as the player.
            String parsed = command
                    .replace("%player%", player.getName())
                    .replace("%milestone%", String.valueOf(milestoneValue))
                    .replace("%streak%", String.valueOf(milestoneValue));
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), parsed);
        }
    }

    private ChallengeReward findDailyStreakReward(int milestone) {
        for (ChallengeReward reward : dailyStreakRewards) {
            if (reward.getMilestone() == milestone) {
                return reward;
            }
        }
        return null;
    }

    private ChallengeReward findKillStreakReward(int milestone) {
        for (ChallengeReward reward : killStreakRewards) {
            if (reward.getMilestone() == milestone) {
                return reward;
            }
        }
        return null;
    }

    /**
     * Brings lastClaimedDay into line with elapsed calendar days so that claim computes the
     * correct next day.
     */
    private void refreshDailyClaimProgress(PlayerRewardData data) {
        if (rewards.isEmpty()) {
            data.setLastClaimedDay(0);
            data.setConsecutiveDays(0);
            return;
        }

        // A record that has never claimed has no date to compare, so only out-of-range values are
        // clamped.
        if (data.getLastClaimedTime() <= 0L) {
            if (data.getLastClaimedDay() < 0 || data.getLastClaimedDay() > rewards.size()) {
                data.setLastClaimedDay(0);
            }
            if (data.getConsecutiveDays() < 0) {
                data.setConsecutiveDays(0);
            }
            return;
        }

        LocalDate today = LocalDate.now();
        LocalDate lastDate = Instant.ofEpochMilli(data.getLastClaimedTime())
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        // Whole calendar days in the system zone: a claim at 23:00 yesterday and a check at 00:30
        // today gives 1. A negative value, from a clock set back, leaves progress unchanged.
        long daysPassed = today.toEpochDay() - lastDate.toEpochDay();

        // A missed day resets progress; a finished cycle restarts the next day
        if (daysPassed > 1) {
            data.setLastClaimedDay(0);
            data.setConsecutiveDays(0);
            return;
        }

        // A finished cycle restarts only once a new date begins; on the same date, claimedToday
        // already blocks further claims.
        if (daysPassed == 1 && data.getLastClaimedDay() >= rewards.size()) {
            data.setLastClaimedDay(0);
            data.setConsecutiveDays(0);
        }
    }

    /**
     * Returns true only when the record changed. For example, with a last login on epoch day 19000
     * and today 19001, the streak grows by one; if today is 19003, the streak resets to 1 and
     * claimed login milestones are cleared.
     */
    private boolean updateLoginStreak(PlayerRewardData data) {
        long today = LocalDate.now().toEpochDay();
        long previousDay = data.getLastLoginDay();

        if (previousDay == today) {
            return false;
        }

        // A value of 0 or less marks a player with no recorded login, who starts at 1 without
        // clearing anything.
        if (previousDay <= 0L) {
            data.setLoginStreakDays(1);
        } else if (today - previousDay == 1L) {
            data.setLoginStreakDays(Math.max(0, data.getLoginStreakDays()) + 1);
        } else {
            data.setLoginStreakDays(1);
            data.getClaimedDailyMilestones().clear();
        }

        data.setLastLoginDay(today);
        return true;
    }

    /**
     * Compares calendar dates in the system zone rather than a 24-hour window, so a claim at 23:59
     * allows another claim at 00:00.
     */
    private boolean claimedToday(PlayerRewardData data) {
        if (data.getLastClaimedTime() <= 0L) {
            return false;
        }

        LocalDate today = LocalDate.now();
        LocalDate lastDate = Instant.ofEpochMilli(data.getLastClaimedTime())
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        return today.equals(lastDate);
    }

    /**
     * These are returned by claim, and the caller chooses what to show the player.
     */
    public enum ClaimResult {
        CLAIMED,
        ALREADY_CLAIMED_TODAY,
        NOT_AVAILABLE
    }

    /**
     * NOT_FOUND means no configured reward has that milestone, while NOT_AVAILABLE means the
     * player's streak is still below it.
     */
    public enum ChallengeClaimResult {
        CLAIMED,
        ALREADY_CLAIMED,
        NOT_AVAILABLE,
        NOT_FOUND
    }
}
