package com.fenvonix.lifestealessentials.hologram;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LeaderboardHologram {

    private static final List<String> HEADER_FRAMES = List.of(
            "&6&lTOP BOUNTIES",
            "&e&lTOP BOUNTIES",
            "&f&lTOP BOUNTIES"
    );

    /**
     * Both due ticks start at 0, so the first call refreshes the header and the board together.
     */
    private long nextHeaderTick;
    private long nextBoardTick;
    /**
     * Grows by one per header step, and the modulo below picks the frame; calls at ticks 0, 10, 20
     * and 30 show frames 0, 1, 2 and 0.
     */
    private int headerFrameIndex;
    private List<Entry> cachedTop;

    public boolean update(Hologram hologram, HologramManager manager, long tick) {
        boolean changed = false;

        if (tick >= nextHeaderTick) {
            changed |= setLine(hologram, 0, HEADER_FRAMES.get(headerFrameIndex % HEADER_FRAMES.size()));
            headerFrameIndex++;
            // The next due tick counts from this call's tick, not from the previous due tick, so a
            // late call shifts the schedule.
            nextHeaderTick = tick + 10L;
        }

        if (tick >= nextBoardTick) {
            List<Entry> nextTop = buildTop(manager.snapshotActiveBounties());
            // Entry is a record, so equality compares both player and amount; an unchanged ranking
            // writes nothing.
            if (!nextTop.equals(cachedTop)) {
                cachedTop = nextTop;
                for (int i = 0; i < 10; i++) {
                    String line = formatEntry(manager, i, i < nextTop.size() ? nextTop.get(i) : null);
                    changed |= setLine(hologram, i + 1, line);
                }
            }
            nextBoardTick = tick + 100L;
        }

        return changed;
    }

    private List<Entry> buildTop(Map<UUID, Double> bounties) {
        List<Entry> sorted = new ArrayList<>();
        for (Map.Entry<UUID, Double> entry : bounties.entrySet()) {
            // Null or non-positive bounties are dropped; equal amounts keep the snapshot's
            // iteration order because List.sort is stable.
            if (entry.getValue() == null || entry.getValue() <= 0.0) continue;
            sorted.add(new Entry(entry.getKey(), entry.getValue()));
        }

        sorted.sort(Comparator.comparingDouble(Entry::amount).reversed());

        return sorted.size() > 10 ? List.copyOf(sorted.subList(0, 10)) : List.copyOf(sorted);
    }

    private String formatEntry(HologramManager manager, int index, Entry entry) {
        if (entry == null) {
            return "&7" + (index + 1) + ". &8-";
        }
        // An entry at index 0 with amount 250.0 renders as the player's name between &e1. and &7-
        // &a$, followed by whatever formatMoney returns for 250.0.
        return "&e" + (index + 1) + ". " + manager.resolvePlayerName(entry.playerId()) + " &7- &a$" + manager.formatMoney(entry.amount());
    }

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

    private record Entry(UUID playerId, double amount) {
    }
}
