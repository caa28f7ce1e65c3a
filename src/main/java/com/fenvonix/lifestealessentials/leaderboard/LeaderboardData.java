/*
 * Keeps per-player leaderboard scores in memory for every stat type and time window, plus the last
 * reset markers for the weekly, monthly and yearly windows. Scores grow through increment, which
 * feeds all three windows at once, or are replaced through set, and clear empties one window
 * across all types. loadFrom replaces the whole in-memory state from a YAML configuration, and
 * writeTo writes it back under the same keys, so the two form a round trip.
 */
package com.fenvonix.lifestealessentials.leaderboard;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class LeaderboardData {
    /**
     * Maps type to period to player score. The constructor fills every type and period pair with
     * an empty ConcurrentHashMap, so map never returns null for a non-null enum value.
     */
    private final Map<LeaderboardType, EnumMap<LeaderboardPeriod, Map<UUID, Double>>> values = new EnumMap<>(LeaderboardType.class);
    private LocalDate lastWeeklyReset;
    private YearMonth lastMonthlyReset;
    private int lastYearlyReset;

    public LeaderboardData() {
        for (LeaderboardType type : LeaderboardType.values()) {
            EnumMap<LeaderboardPeriod, Map<UUID, Double>> periodMap = new EnumMap<>(LeaderboardPeriod.class);
            for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
                periodMap.put(period, new ConcurrentHashMap<>());
            }
            values.put(type, periodMap);
        }
        LocalDate now = LocalDate.now();
        lastWeeklyReset = now;
        lastMonthlyReset = YearMonth.from(now);
        lastYearlyReset = now.getYear();
    }

    public Map<UUID, Double> map(LeaderboardType type, LeaderboardPeriod period) {
        return values.get(type).get(period);
    }

    /**
     * Adds amount to the player's score in all three periods, and a missing entry starts at
     * amount. For example, a kill worth 1 on scores of weekly 3, monthly 10 and yearly 40 gives 4,
     * 11 and 41. Null players and zero amounts are ignored, while negative amounts are summed like
     * any other.
     */
    public void increment(LeaderboardType type, UUID playerId, double amount) {
        if (playerId == null || amount == 0.0D) {
            return;
        }
        for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
            map(type, period).merge(playerId, amount, Double::sum);
        }
    }

    public void set(LeaderboardType type, LeaderboardPeriod period, UUID playerId, double value) {
        if (playerId == null) {
            return;
        }
        // Zero or negative values delete the entry instead of storing it, so set never leaves a
        // non-positive score behind.
        if (value <= 0.0D) {
            map(type, period).remove(playerId);
            return;
        }
        map(type, period).put(playerId, value);
    }

    public void clear(LeaderboardPeriod period) {
        for (LeaderboardType type : LeaderboardType.values()) {
            map(type, period).clear();
        }
    }

    public LocalDate getLastWeeklyReset() {
        return lastWeeklyReset;
    }

    public void setLastWeeklyReset(LocalDate lastWeeklyReset) {
        this.lastWeeklyReset = lastWeeklyReset;
    }

    public YearMonth getLastMonthlyReset() {
        return lastMonthlyReset;
    }

    public void setLastMonthlyReset(YearMonth lastMonthlyReset) {
        this.lastMonthlyReset = lastMonthlyReset;
    }

    public int getLastYearlyReset() {
        return lastYearlyReset;
    }

    public void setLastYearlyReset(int lastYearlyReset) {
        this.lastYearlyReset = lastYearlyReset;
    }

    /**
     * Reset markers come from the meta keys. A missing key defaults to today, and an unparsable
     * date also falls back to today instead of aborting the load.
     */
    public void loadFrom(FileConfiguration config) {
        String weeklyRaw = config.getString("meta.last-weekly-reset", LocalDate.now().toString());
        String monthlyRaw = config.getString("meta.last-monthly-reset", YearMonth.now().toString());
        int yearlyRaw = config.getInt("meta.last-yearly-reset", LocalDate.now().getYear());
        try {
            lastWeeklyReset = LocalDate.parse(weeklyRaw);
        } catch (Exception ignored) {
            lastWeeklyReset = LocalDate.now();
        }
        try {
            lastMonthlyReset = YearMonth.parse(monthlyRaw);
        } catch (Exception ignored) {
            lastMonthlyReset = YearMonth.now();
        }
        lastYearlyReset = yearlyRaw;

        for (LeaderboardType type : LeaderboardType.values()) {
            for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
                // Each map is emptied before reading, so players absent from the file are dropped
                // rather than kept from earlier data.
                map(type, period).clear();
                // Sections are keyed by enum constant names, e.g. KILLS.WEEKLY, which match the
                // paths writeTo produces.
                ConfigurationSection section = config.getConfigurationSection(type.name() + "." + period.name());
                if (section == null) continue;
                for (String key : section.getKeys(false)) {
                    // Keys that are not valid UUIDs are skipped, and scores of zero or below are
                    // not loaded.
                    try {
                        UUID id = UUID.fromString(key);
                        double value = section.getDouble(key, 0.0D);
                        if (value > 0.0D) {
                            map(type, period).put(id, value);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
    }

    public FileConfiguration writeTo(FileConfiguration target) {
        target.set("meta.last-weekly-reset", lastWeeklyReset.toString());
        target.set("meta.last-monthly-reset", lastMonthlyReset.toString());
        target.set("meta.last-yearly-reset", lastYearlyReset);
        for (LeaderboardType type : LeaderboardType.values()) {
            for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
                String base = type.name() + "." + period.name();
                // Removing the old section first means players no longer held in memory are not
                // written to the file. The returned target is the same object that was passed in.
                target.set(base, null);
                Map<String, Double> serial = new HashMap<>();
                for (Map.Entry<UUID, Double> entry : map(type, period).entrySet()) {
                    serial.put(entry.getKey().toString(), entry.getValue());
                }
                target.createSection(base, serial);
            }
        }
        return target;
    }
}
