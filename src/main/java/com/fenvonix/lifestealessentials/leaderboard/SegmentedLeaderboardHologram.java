/*
 * Represents one leaderboard hologram for a single stat type, caching the top entries for each
 * period and building display lines through LeaderboardManager's formatting methods. Callers
 * refresh a period with updateCachedTop and render it with linesFor, and periodFromClickLine maps
 * a click on the rendered text to the period to show.
 */
package com.fenvonix.lifestealessentials.leaderboard;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class SegmentedLeaderboardHologram {
    private final String hologramId;
    private final LeaderboardType type;
    /**
     * Every period starts with an empty list. updateCachedTop stores an immutable copy and treats
     * null as empty, so cached lists are never null.
     */
    private final Map<LeaderboardPeriod, List<Entry>> cachedTop = new EnumMap<>(LeaderboardPeriod.class);

    public SegmentedLeaderboardHologram(String hologramId, LeaderboardType type) {
        this.hologramId = hologramId;
        this.type = type;
        for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
            cachedTop.put(period, List.of());
        }
    }

    public String hologramId() {
        return hologramId;
    }

    public LeaderboardType type() {
        return type;
    }

    public void updateCachedTop(LeaderboardPeriod period, List<Entry> entries) {
        cachedTop.put(period, entries == null ? List.of() : List.copyOf(entries));
    }

    public List<Entry> cachedTop(LeaderboardPeriod period) {
        return cachedTop.getOrDefault(period, List.of());
    }

    /**
     * Always produces exactly ten ranked rows. Ranks past the end of the cached list are padded
     * with "--", 0 and a false flag, and cached entries past the tenth are not shown.
     */
    public List<String> linesFor(Player viewer, LeaderboardPeriod selected, LeaderboardManager manager) {
        List<Entry> entries = cachedTop(selected);
        List<String> lines = new ArrayList<>();
        if (manager.useLifetimeLayout(type)) {
            lines.add(manager.titleFor(type));
            String subtitle = manager.subtitleFor(type);
            if (!subtitle.isBlank()) {
                lines.add(subtitle);
            }
            for (int i = 0; i < 10; i++) {
                if (i < entries.size()) {
                    Entry entry = entries.get(i);
                    lines.add(manager.formatEntry(type, i + 1, manager.resolvePlayerName(entry.playerId()), entry.value(), true));
                } else {
                    lines.add(manager.formatEntry(type, i + 1, "--", 0.0D, false));
                }
            }
            String footer = manager.viewerFooterLine(type, viewer);
            if (!footer.isBlank()) {
                lines.add(footer);
            }
            return lines;
        }
        // The period layout is title, separator, ten rows, separator and period line, fourteen
        // lines in all, which puts the period line at index 13.
        lines.add(manager.titleFor(type));
        lines.add(manager.separatorLine());
        for (int i = 0; i < 10; i++) {
            if (i < entries.size()) {
                Entry entry = entries.get(i);
                lines.add(manager.formatEntry(type, i + 1, manager.resolvePlayerName(entry.playerId()), entry.value(), true));
            } else {
                lines.add(manager.formatEntry(type, i + 1, "--", 0.0D, false));
            }
        }
        lines.add(manager.separatorLine());
        lines.add(manager.periodLine(selected));
        return lines;
    }

    /**
     * Only a click on index 13, the period line of the period layout, changes the period, and the
     * MONEY, COINS and SHARDS types never do. The horizontal offset then picks a band, e.g. -0.6
     * gives WEEKLY, 0.2 gives MONTHLY and 0.5 gives YEARLY.
     */
    public LeaderboardPeriod periodFromClickLine(int lineIndex, double horizontalOffset, LeaderboardPeriod fallback) {
        if (type == LeaderboardType.MONEY || type == LeaderboardType.COINS || type == LeaderboardType.SHARDS) {
            return fallback;
        }
        if (lineIndex != 13) {
            return fallback;
        }
        if (horizontalOffset < -0.45D) {
            return LeaderboardPeriod.WEEKLY;
        }
        if (horizontalOffset > 0.45D) {
            return LeaderboardPeriod.YEARLY;
        }
        return LeaderboardPeriod.MONTHLY;
    }

    public record Entry(UUID playerId, double value) {
    }
}
