/*
 * Lists the six stats that leaderboards rank. displayTitle returns each stat's top-ten heading
 * with &-style colour and format codes left unconverted.
 */
package com.fenvonix.lifestealessentials.leaderboard;

public enum LeaderboardType {
    KILLS,
    BOUNTY,
    MONEY,
    KILL_STREAK,
    COINS,
    SHARDS;

    public String displayTitle() {
        return switch (this) {
            case KILLS -> "&4⚔ &lTOP 10 KILLS &4⚔";
            case BOUNTY -> "&6&lTOP 10 BOUNTY";
            case MONEY -> "&6&l💰 TOP 10 RICHEST PLAYERS 💰";
            case KILL_STREAK -> "&c&l🔥 TOP 10 KILL STREAKS 🔥";
            case COINS -> "&e&l🪙 TOP 10 COINS 🪙";
            case SHARDS -> "&b&l💎 TOP 10 SHARDS 💎";
        };
    }
}
