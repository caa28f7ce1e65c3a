// Stand-in for the host's Statistic: the per-player counters the plug-in reads.
package org.bukkit;

public enum Statistic {
    DEATHS, PLAYER_KILLS, MOB_KILLS, PLAY_ONE_MINUTE, TIME_SINCE_DEATH, LEAVE_GAME, JUMP, DAMAGE_DEALT, DAMAGE_TAKEN,
    WALK_ONE_CM
}
