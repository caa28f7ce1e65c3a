/*
 * Lists the hologram kinds that HologramStorage saves under type and maps to default refresh
 * intervals.
 */
package com.fenvonix.lifestealessentials.hologram;

public enum HologramType {
  STATIC,
  BOUNTY_LEADERBOARD,
  KILLS_LEADERBOARD,
  COINS_LEADERBOARD,
  ECONOMY_STATS,
  COUNTDOWN_TIMER
}
