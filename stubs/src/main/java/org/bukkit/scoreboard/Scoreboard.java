// Stand-in for the host's Scoreboard: objectives (by name and display slot) and the scores of each entry.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> slots = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        // The criteria argument is not stored here, while Bukkit keeps it on the objective.
        Objective objective = new Objective(this, name, LegacyComponentSerializer.legacySection().deserialize(displayName));
        objectives.put(name, objective);
        return objective;
    }

    public Objective getObjective(String name) { return objectives.get(name); }
    public Objective getObjective(DisplaySlot slot) { return slots.get(slot); }


    /** Every entry that has a score in any objective. */
    public Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        for (Objective objective : objectives.values()) entries.addAll(objective.scores().keySet());
        return entries;
    }

    public void resetScores(String entry) {
        for (Objective objective : objectives.values()) objective.scores().remove(entry);
    }

    void setSlot(Objective objective, DisplaySlot slot) {
        slots.values().remove(objective);
        if (slot != null) slots.put(slot, objective);
    }

    void unregister(Objective objective) {
        objectives.remove(objective.getName());
        slots.values().remove(objective);
    }
}
