/*
 * Writes a two-line header and a countdown line onto a hologram, counting toward its target date.
 * The date is parsed on first use and cached. The third line shows an error when the date can't be
 * parsed, a live message once the target is reached, and otherwise the days, hours, minutes and
 * seconds left.
 */
package com.fenvonix.lifestealessentials.hologram;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

public class CountdownHologram {
    private LocalDateTime target;

    public boolean update(final Hologram hologram, final HologramManager manager, final long tick) {
        // A null result is parsed again on each call, but once parsing succeeds, later changes to
        // the hologram's targetDate are not read.
        if (target == null) target = parse(hologram.getTargetDate());
        boolean changed = false;

        changed |= setLine(hologram, 0, "&d&lSEASON RESET");
        changed |= setLine(hologram, 1, "&fStarts In:");

        if (target == null) {
            changed |= setLine(hologram, 2, "&cINVALID TARGET DATE");
            return changed;
        }

        // Compared against the server's local clock, because the target has no time zone.
        Duration duration = Duration.between(LocalDateTime.now(), target);
        if (duration.isNegative() || duration.isZero()) {
            changed |= setLine(hologram, 2, "&aEVENT LIVE!");
            return changed;
        }

        long seconds = duration.getSeconds();
        // Splits total seconds: 90061 gives 1 d, 1 h, 1 m, 1 s, and days can run past two digits.
        long days = seconds / 86_400L;
        long hours = (seconds % 86_400L) / 3_600L;
        long minutes = (seconds % 3_600L) / 60L;
        long secs = seconds % 60L;
        String text = String.format("&c%02dd %02dh %02dm %02ds", days, hours, minutes, secs);
        changed |= setLine(hologram, 2, text);
        return changed;
    }

    private LocalDateTime parse(final String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            // Expects ISO-8601 local date-time text; blank or unparsable input returns null.
            return LocalDateTime.parse(raw);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    private boolean setLine(final Hologram hologram, final int index, final String value) {
        while (hologram.getLines().size() <= index) hologram.getLines().add(new HologramLine(" "));
        var line = hologram.getLines().get(index);
        if (value.equals(line.getText())) return false;
        line.setText(value);
        return true;
    }
}
