/*
 * Fixed set of crate tiers. Each tier has a lowercase id used in commands, a display name and two
 * colour forms: a tag-style prefix for chat text and a legacy ChatColor for inventory titles.
 * fromInput turns free-form user text into a tier.
 */
package com.fenvonix.lifestealessentials.crate;

import java.util.Locale;

import org.bukkit.ChatColor;

public enum CrateType {
    COMMON("common", "Common Crate", "<blue>", ChatColor.BLUE),
    RARE("rare", "Rare Crate", "<red>", ChatColor.RED),
    MYTHIC("mythic", "Mythic Crate", "<light_purple>", ChatColor.LIGHT_PURPLE),
    LEGENDARY("legendary", "Legendary Crate", "<yellow>", ChatColor.YELLOW),
    ULTRA("ultra", "Ultra Crate", "<green>", ChatColor.GREEN);

    private final String id;
    private final String displayName;
    private final String miniColor;
    private final ChatColor legacyColor;

    CrateType(String id, String displayName, String miniColor, ChatColor legacyColor) {
        this.id = id;
        this.displayName = displayName;
        this.miniColor = miniColor;
        this.legacyColor = legacyColor;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String coloredDisplayName() {
        return miniColor + displayName;
    }

    /**
     * e.g. RARE gives "<red>Rare Crate Key".
     */
    public String keyDisplayName() {
        return miniColor + displayName + " Key";
    }

    /**
     * ChatColor's string form is a section-sign colour code, which the preview inventory title
     * uses where the tag-style prefix would not apply.
     */
    public String legacyColoredDisplayName() {
        return legacyColor + displayName;
    }

    public static CrateType fromInput(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        // Strip spaces, separators and the word "crate" so inputs like "Rare Crate" match too.
        String normalized = input.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("-", "")
                .replace("_", "")
                .replace("crate", "");
        // Matching is done after stripping, so "Legendary_Crate", "rare-crate" and "COMMON" all
        // resolve, while "crate" alone becomes empty and returns null.
        return switch (normalized) {
            case "common" -> COMMON;
            case "rare" -> RARE;
            case "mythic" -> MYTHIC;
            case "legendary" -> LEGENDARY;
            case "ultra" -> ULTRA;
            default -> null;
        };
    }
}
