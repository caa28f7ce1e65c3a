// Stand-in for the host's CraftScoreboardManager: the server-side scoreboard manager.
package org.bukkit.craftbukkit.scoreboard;

import org.bukkit.scoreboard.ScoreboardManager;

public class CraftScoreboardManager extends ScoreboardManager {
}
