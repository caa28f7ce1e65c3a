/*
 * Parses user-typed amounts with an optional k, m, b or t suffix, throwing
 * IllegalArgumentException with a message meant for the user on bad input; the money variant also
 * accepts a leading dollar sign and rounds to cents.
 */
package com.fenvonix.lifestealessentials.util;

import java.util.Locale;

public final class NumberFormatUtil {

    private NumberFormatUtil() {
    }

    /** Parses "10000", "10k", "1.5m", "2b", "1t" (commas and underscores allowed). */
    public static double parseCompactAmount(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("Please enter an amount.");
        }
        String text = raw.trim().toLowerCase(Locale.ROOT).replace(",", "").replace("_", "");
        double multiplier = 1D;
        // Input that is empty after stripping, such as ",", gets a blank suffix and then fails the
        // pattern below.
        char suffix = text.isEmpty() ? ' ' : text.charAt(text.length() - 1);
        switch (suffix) {
            case 'k' -> multiplier = 1_000D;
            case 'm' -> multiplier = 1_000_000D;
            case 'b' -> multiplier = 1_000_000_000D;
            case 't' -> multiplier = 1_000_000_000_000D;
            default -> { }
        }
        if (multiplier != 1D) {
            text = text.substring(0, text.length() - 1);
        }
        // Accepts "15", "1.5" and ".5", but rejects signs, exponents, "1." and extra suffixes such
        // as "1kk".
        if (!text.matches("\\d+(\\.\\d+)?|\\.\\d+")) {
            throw new IllegalArgumentException("Invalid amount: " + raw.trim().replace("<", "") + ".");
        }
        double value = Double.parseDouble(text) * multiplier;
        // Very long digit strings times a suffix can overflow to infinity; those are rejected
        // here.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Amount is too large.");
        }
        return value;
    }

    /** As {@link #parseCompactAmount(String)}, also accepting a leading "$", rounded to cents. */
    public static double parseCompactMoney(String raw) {
        String text = raw == null ? null : raw.trim();
        if (text != null && text.startsWith("$")) {
            text = text.substring(1);
        }
        // Math.rint rounds halves to the even neighbour. "$0.125" becomes 12.5 cents, which rounds
        // to 12, giving 0.12; "1.5k" gives 1500.0.
        return Math.rint(parseCompactAmount(text) * 100D) / 100D;
    }
}
