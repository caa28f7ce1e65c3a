// Stand-in for the host's Statistic: the per-player counters the plug-in reads.
package org.bukkit;

public enum Statistic {
    DEATHS, PLAYER_KILLS, PLAY_ONE_MINUTE
}
