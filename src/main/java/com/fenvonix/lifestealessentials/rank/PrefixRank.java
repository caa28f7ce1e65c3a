/*
 * Defines staff and special prefix tags. Each pairs a formatted prefix string with a plain display
 * label. fromInput maps typed text to a tag and returns null for blank or unknown input.
 */
package com.fenvonix.lifestealessentials.rank;

import java.util.Locale;

public enum PrefixRank {
    NONE("", "None"),
    ADMIN("<#FF2B2B>&lADMIN", "ADMIN"),
    OWNER("<red>&l[OWNER]", "OWNER"),
    CO_OWNER("<dark_purple>&l[CO-OWNER]", "CO-OWNER"),
    SPECIAL("<dark_blue>&l[SPECIAL]", "SPECIAL");

    private final String prefix;
    private final String display;

    PrefixRank(String prefix, String display) {
        this.prefix = prefix;
        this.display = display;
    }

    public String prefix() {
        return prefix;
    }

    public String display() {
        return display;
    }

    public static PrefixRank fromInput(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Brackets are removed as well as separators, so the shown tag text "[CO-OWNER]" becomes
        // "coowner" and matches CO_OWNER.
        String normalized = raw.toLowerCase(Locale.ROOT).replace(" ", "").replace("-", "").replace("_", "").replace("[", "").replace("]", "");
        return switch (normalized) {
            // Words like "clear" and "remove" resolve to NONE, so they select the tag that has no
            // prefix text.
            case "none", "default", "clear", "remove" -> NONE;
            case "admin", "administrator" -> ADMIN;
            case "owner" -> OWNER;
            case "coowner" -> CO_OWNER;
            case "special" -> SPECIAL;
            default -> null;
        };
    }
}
