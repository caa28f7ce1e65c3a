// Stand-in for the host's Objective: a named score table with a display name, slot and number format.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;
    private DisplaySlot displaySlot;
    private NumberFormat numberFormat;
    private final Map<String, Integer> scores = new LinkedHashMap<>();
    private final Map<String, NumberFormat> entryFormats = new LinkedHashMap<>();

    Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public Scoreboard getScoreboard() { return scoreboard; }
    public String getName() { return name; }
    public Component displayName() { return displayName; }
    public void displayName(Component displayName) { this.displayName = displayName; }
    public String getDisplayName() { return LegacyComponentSerializer.legacySection().serialize(displayName); }
    public void setDisplayName(String displayName) { this.displayName = LegacyComponentSerializer.legacySection().deserialize(displayName); }
    public DisplaySlot getDisplaySlot() { return displaySlot; }

    public void setDisplaySlot(DisplaySlot slot) {
        this.displaySlot = slot;
        scoreboard.setSlot(this, slot);
    }

    public NumberFormat numberFormat() { return numberFormat; }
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
