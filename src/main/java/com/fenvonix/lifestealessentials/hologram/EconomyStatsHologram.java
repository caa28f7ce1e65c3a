/*
 * Writes an economy summary onto nine hologram lines: the richest player and their balance, the
 * total of all balances, and the top three. Each update takes a new balance snapshot from
 * HologramManager. Only the total is cached; it is worked out again after markDirty or every 600
 * ticks as a fallback. An empty snapshot writes placeholder lines, and update returns whether any
 * text changed.
 */
package com.fenvonix.lifestealessentials.hologram;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EconomyStatsHologram {
    /**
     * Longest the cached total may go without being worked out again when markDirty is not called.
     */
    private static final long TOTAL_FALLBACK_REFRESH_TICKS = 600L;

    private double cachedTotalMoney;
    private long nextFallbackTotalRefreshTick;
    /**
     * Starts true so the first non-empty update computes the total.
     */
    private boolean dirty = true;

    public void markDirty() {
        dirty = true;
    }

    public boolean update(final Hologram hologram, final HologramManager manager, final long tick) {
        Map<UUID, Double> balances = manager.snapshotMoneyBalances();
        if (balances.isEmpty()) {
            // The non-short-circuit | runs every setLine, so all nine lines are written even after
            // the first one reports a change.
            return setLine(hologram, 0, "&a&lECONOMY STATS") |
                    setLine(hologram, 1, "&fRichest: &7- ") |
                    setLine(hologram, 2, "&fBalance: &7$0") |
                    setLine(hologram, 3, "&e") |
                    setLine(hologram, 4, "&fTotal Server Money:") |
                    setLine(hologram, 5, "&a$0") |
                    setLine(hologram, 6, "&f#1 &8-") |
                    setLine(hologram, 7, "&f#2 &8-") |
                    setLine(hologram, 8, "&f#3 &8-");
        }

        if (dirty || tick >= nextFallbackTotalRefreshTick) {
            double total = 0D;
            // Sums every balance in the snapshot, negative ones included.
            for (double amount : balances.values()) total += amount;
            cachedTotalMoney = total;
            dirty = false;
            nextFallbackTotalRefreshTick = tick + TOTAL_FALLBACK_REFRESH_TICKS;
        }

        List<Map.Entry<UUID, Double>> sorted = new ArrayList<>(balances.entrySet());
        // Highest balance first; the list can't be empty here because the empty case returned
        // above.
        sorted.sort(Comparator.<Map.Entry<UUID, Double>, Double>comparing(Map.Entry::getValue).reversed());

        Map.Entry<UUID, Double> richest = sorted.get(0);
        boolean changed = false;
        changed |= setLine(hologram, 0, "&a&lECONOMY STATS");
        changed |= setLine(hologram, 1, "&fRichest: &a" + manager.resolvePlayerName(richest.getKey()));
        changed |= setLine(hologram, 2, "&fBalance: &a$" + manager.formatMoney(richest.getValue()));
        changed |= setLine(hologram, 3, "&e");
        changed |= setLine(hologram, 4, "&fTotal Server Money:");
        changed |= setLine(hologram, 5, "&a$" + manager.formatMoney(cachedTotalMoney));

        // Ranks 1 to 3; with fewer than three players, the missing ranks show a dash.
        for (int i = 0; i < 3; i++) {
            String line;
            if (i < sorted.size()) {
                Map.Entry<UUID, Double> entry = sorted.get(i);
                line = "&f#" + (i + 1) + " &a" + manager.resolvePlayerName(entry.getKey()) + " &7- &a$" + manager.formatMoney(entry.getValue());
            } else {
                line = "&f#" + (i + 1) + " &8-";
            }
            changed |= setLine(hologram, 6 + i, line);
        }
        return changed;
    }

    private boolean setLine(final Hologram hologram, final int index, final String value) {
        while (hologram.getLines().size() <= index) hologram.getLines().add(new HologramLine(" "));
        var line = hologram.getLines().get(index);
        if (value.equals(line.getText())) return false;
        line.setText(value);
        return true;
    }
}
