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

    public Objective getObjective() { return objective; }
    public int getScore() { return objective.scores().getOrDefault(entry, 0); }
    public void setScore(int score) { objective.scores().put(entry, score); }
    public NumberFormat numberFormat() { return objective.entryFormats().get(entry); }
    public void numberFormat(NumberFormat format) { objective.entryFormats().put(entry, format); }
}
