// Stand-in for the host's Score: one entry's value in one objective.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

public class Score {
    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    /**
     * Bukkit throws here once the objective is unregistered; this never does.
     */
    public void setScore(int score) { objective.scores().put(entry, score); }
    public void numberFormat(NumberFormat format) { objective.entryFormats().put(entry, format); }
}
