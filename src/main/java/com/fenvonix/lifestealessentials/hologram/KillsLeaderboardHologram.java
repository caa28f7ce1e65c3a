package com.fenvonix.lifestealessentials.hologram;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class KillsLeaderboardHologram {

    /**
     * Starts at 0, so the first call with a non-negative tick runs.
     */
    private long nextBoardTick;
    /**
     * Null until the first run, so the first comparison fails and all ten rows are written.
     */
    private List<Entry> cachedTop;

    public boolean update(Hologram hologram, HologramManager manager, long tick) {
        if (tick < nextBoardTick) {
            return false;
        }

        boolean changed = false;
        changed |= setLine(hologram, 0, "&c&lTOP KILLS");

        List<Entry> nextTop = buildTop(manager.snapshotPlayerKills());
        if (!nextTop.equals(cachedTop)) {
            cachedTop = nextTop;
            for (int i = 0; i < 10; i++) {
                String line = formatEntry(manager, i, i < nextTop.size() ? nextTop.get(i) : null);
                changed |= setLine(hologram, i + 1, line);
            }
        }

        nextBoardTick = tick + 200L;
        return changed;
    }

    private List<Entry> buildTop(Map<UUID, Integer> kills) {
        List<Entry> sorted = new ArrayList<>();
        for (Map.Entry<UUID, Integer> entry : kills.entrySet()) {
            // Players with null or non-positive kills are left out. For example, {A=5, B=0, C=12}
            // ranks as C 12, A 5, and rows 3 to 10 show the dash placeholder.
            if (entry.getValue() == null || entry.getValue() <= 0) continue;
            sorted.add(new Entry(entry.getKey(), entry.getValue()));
        }
        sorted.sort(Comparator.comparingInt(Entry::kills).reversed());
        return sorted.size() > 10 ? List.copyOf(sorted.subList(0, 10)) : List.copyOf(sorted);
    }

    private String formatEntry(HologramManager manager, int index, Entry entry) {
        if (entry == null) {
            return "&7" + (index + 1) + ". &8-";
        }
        return "&f" + (index + 1) + ". " + manager.resolvePlayerName(entry.playerId()) + " &7- &c" + entry.kills();
    }

    /**
     * Pads the line list with single-space lines up to index, then reports true only when the text
     * actually changes.
     */
    private boolean setLine(Hologram hologram, int index, String value) {
        while (hologram.getLines().size() <= index) {
            hologram.getLines().add(new HologramLine(" "));
        }
        HologramLine line = hologram.getLines().get(index);
        if (value.equals(line.getText())) {
            return false;
        }
        line.setText(value);
        return true;
    }

    private record Entry(UUID playerId, int kills) {}
}
