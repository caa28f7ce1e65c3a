/*
 * Names the three leaderboard time windows, each with a capitalised label for display.
 */
package com.fenvonix.lifestealessentials.leaderboard;

public enum LeaderboardPeriod {
    WEEKLY,
    MONTHLY,
    YEARLY;

    public String display() {
        return switch (this) {
            case WEEKLY -> "Weekly";
            case MONTHLY -> "Monthly";
            case YEARLY -> "Yearly";
        };
    }
}
