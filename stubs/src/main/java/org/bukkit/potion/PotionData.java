// Stand-in for the host's PotionData: a base potion type with its extended/upgraded state.
package org.bukkit.potion;

/**
 * No checks here; Bukkit rejects a potion that is both extended and upgraded.
 */
public record PotionData(PotionType type, boolean extended, boolean upgraded) {
    public PotionData(PotionType type) { this(type, false, false); }
    public PotionType getType() { return type; }
    public boolean isExtended() { return extended; }
    public boolean isUpgraded() { return upgraded; }
}
