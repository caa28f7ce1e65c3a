// Stand-in for the host's PotionType: the base potion kinds a potion item can hold.
package org.bukkit.potion;

public enum PotionType {
    WATER, MUNDANE, THICK, AWKWARD, NIGHT_VISION, INVISIBILITY, LEAPING, FIRE_RESISTANCE, SWIFTNESS, SLOWNESS,
    WATER_BREATHING, HEALING, HARMING, POISON, REGENERATION, STRENGTH, WEAKNESS, LUCK, TURTLE_MASTER, SLOW_FALLING
}
