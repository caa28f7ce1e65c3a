// Stand-in for the host's Objective: a named score table with a display name, slot and number format.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;
    private NumberFormat numberFormat;
    private final Map<String, Integer> scores = new LinkedHashMap<>();
    private final Map<String, NumberFormat> entryFormats = new LinkedHashMap<>();

    Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public void displayName(Component displayName) { this.displayName = displayName; }

    public void setDisplaySlot(DisplaySlot slot) { scoreboard.setSlot(this, slot); }

    public void numberFormat(NumberFormat format) { this.numberFormat = format; }

    public Score getScore(String entry) { return new Score(this, entry); }

    /** Entries with a score here, highest score first (the order a sidebar shows them). */
    public List<String> getEntriesByScore() {
        return scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).map(Map.Entry::getKey).toList();
    }

    public void unregister() { scoreboard.unregister(this); }

    Map<String, Integer> scores() { return scores; }
    Map<String, NumberFormat> entryFormats() { return entryFormats; }
}
