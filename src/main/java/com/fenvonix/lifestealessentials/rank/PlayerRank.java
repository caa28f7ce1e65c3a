/*
 * Defines the player ranks in order. Each rank has a numeric weight used for comparison, a display
 * label shown in menus and a lowercase key. fromInput turns free-typed text into a rank by
 * lowercasing it and removing separators.
 */
package com.fenvonix.lifestealessentials.rank;

import java.util.Locale;

public enum PlayerRank {
    DEFAULT(0, "Default"),
    MEMBER(1, "MEMBER"),
    VIP(2, "VIP"),
    VIP_PLUS(3, "VIP+"),
    MVP(4, "MVP"),
    MVP_PLUS(5, "MVP+"),
    SUPREME(6, "SUPREME");

    private final int weight;
    private final String display;

    PlayerRank(int weight, String display) {
        this.weight = weight;
        this.display = display;
    }

    public int weight() {
        return weight;
    }

    public String display() {
        return display;
    }

    /**
     * Compares by weight, so SUPREME.atLeast(MVP) is true and any rank is at least itself.
     */
    public boolean atLeast(PlayerRank other) {
        return this.weight >= other.weight;
    }

    /**
     * The key differs from the display label. For example, VIP_PLUS gives "vip_plus" while its
     * label is "VIP+".
     */
    public String key() {
        return switch (this) {
            case DEFAULT -> "default";
            case MEMBER -> "member";
            case VIP -> "vip";
            case VIP_PLUS -> "vip_plus";
            case MVP -> "mvp";
            case MVP_PLUS -> "mvp_plus";
            case SUPREME -> "supreme";
        };
    }

    public static PlayerRank fromInput(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Spaces, hyphens and underscores are removed but '+' is kept. So "VIP Plus", "vip-plus"
        // and "VIP_PLUS" all become "vipplus", and "VIP+" becomes "vip+".
        String normalized = raw.toLowerCase(Locale.ROOT).replace(" ", "").replace("-", "").replace("_", "");
        return switch (normalized) {
            // These inputs return MEMBER; no input returns DEFAULT.
            case "default", "none", "player" -> MEMBER;
            case "member" -> MEMBER;
            case "vip" -> VIP;
            case "vipplus", "vip+" -> VIP_PLUS;
            case "mvp" -> MVP;
            case "mvpplus", "mvp+" -> MVP_PLUS;
            case "supreme" -> SUPREME;
            default -> null;
        };
    }
}
