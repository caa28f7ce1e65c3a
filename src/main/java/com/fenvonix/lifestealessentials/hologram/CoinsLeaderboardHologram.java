package com.fenvonix.lifestealessentials.hologram;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CoinsLeaderboardHologram {
    private static final int TOP_LIMIT = 10;

    private long nextBoardTick;
    private List<Entry> cachedTop;

    public boolean update(final Hologram hologram, final HologramManager manager, final long tick) {
        // nextBoardTick starts at 0, so the first call with a non-negative tick goes ahead.
        if (tick < nextBoardTick) return false;
        boolean changed = false;
        changed |= setLine(hologram, 0, "&6&lTOP COINS");

        List<Entry> nextTop = buildTop(manager.snapshotCoinBalances());
        // Entry is a record, so equals compares ids and amounts; an unchanged ranking skips name
        // lookups, and the null cachedTop makes the first refresh write all lines.
        if (!nextTop.equals(cachedTop)) {
            cachedTop = nextTop;
            for (int i = 0; i < TOP_LIMIT; i++) {
                // Places past the end of the list still get a placeholder, so all ten rows stay
                // present.
                String line = formatEntry(manager, i, i < nextTop.size() ? nextTop.get(i) : null);
                changed |= setLine(hologram, i + 1, line);
            }
        }

        nextBoardTick = tick + 100L;
        return changed;
    }

    private List<Entry> buildTop(final Map<UUID, Double> coins) {
        List<Entry> sorted = new ArrayList<>();
        for (Map.Entry<UUID, Double> entry : coins.entrySet()) {
            // Null, zero and negative balances are left off the board.
            if (entry.getValue() == null || entry.getValue() <= 0D) continue;
            sorted.add(new Entry(entry.getKey(), entry.getValue()));
        }
        // Highest first; the sort is stable, so ties keep the map's iteration order.
        sorted.sort(Comparator.comparingDouble(Entry::coins).reversed());
        return sorted.size() > TOP_LIMIT ? List.copyOf(sorted.subList(0, TOP_LIMIT)) : List.copyOf(sorted);
    }

    private String formatEntry(final HologramManager manager, final int index, final Entry entry) {
        if (entry == null) return "&7" + (index + 1) + ". &8-";
        return "&f" + (index + 1) + ". " + manager.resolvePlayerName(entry.playerId()) + " &7- &6" + manager.formatCoins(entry.coins());
    }

    private boolean setLine(final Hologram hologram, final int index, final String value) {
        while (hologram.getLines().size() <= index) hologram.getLines().add(new HologramLine(" "));
        var line = hologram.getLines().get(index);
        if (value.equals(line.getText())) return false;
        line.setText(value);
        return true;
    }

    private record Entry(UUID playerId, double coins) {
    }
}
