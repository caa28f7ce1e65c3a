/*
 * Holds one player's mutable reward progress: daily claim position and time, login streak, current
 * kill streak, and the sets of daily and kill milestones already claimed. It has no logic of its
 * own. The menus read it through the module's getRewardData, and it changes only through the
 * setters and the two sets.
 */
package com.fenvonix.lifestealessentials.dailyrewards;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PlayerRewardData {

    private final UUID uuid;
    private int lastClaimedDay;
    private long lastClaimedTime;
    private int consecutiveDays;
    private long lastLoginDay;
    private int loginStreakDays;
    private int currentKillStreak;
    /**
     * The getters below return these sets themselves, not copies, so adding to a returned set
     * changes this record. Adding a milestone that is already present has no effect.
     */
    private final Set<Integer> claimedDailyMilestones = new HashSet<>();
    private final Set<Integer> claimedKillMilestones = new HashSet<>();

    public PlayerRewardData(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getLastClaimedDay() {
        return lastClaimedDay;
    }

    public void setLastClaimedDay(int lastClaimedDay) {
        this.lastClaimedDay = lastClaimedDay;
    }

    public long getLastClaimedTime() {
        return lastClaimedTime;
    }

    public void setLastClaimedTime(long lastClaimedTime) {
        this.lastClaimedTime = lastClaimedTime;
    }

    public int getConsecutiveDays() {
        return consecutiveDays;
    }

    public void setConsecutiveDays(int consecutiveDays) {
        this.consecutiveDays = consecutiveDays;
    }

    public long getLastLoginDay() {
        return lastLoginDay;
    }

    public void setLastLoginDay(long lastLoginDay) {
        this.lastLoginDay = lastLoginDay;
    }

    public int getLoginStreakDays() {
        return loginStreakDays;
    }

    public void setLoginStreakDays(int loginStreakDays) {
        this.loginStreakDays = loginStreakDays;
    }

    public int getCurrentKillStreak() {
        return currentKillStreak;
    }

    public void setCurrentKillStreak(int currentKillStreak) {
        this.currentKillStreak = currentKillStreak;
    }

    public Set<Integer> getClaimedDailyMilestones() {
        return claimedDailyMilestones;
    }

    public Set<Integer> getClaimedKillMilestones() {
        return claimedKillMilestones;
    }
}
