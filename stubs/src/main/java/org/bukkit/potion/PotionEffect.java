// Stand-in for the host's PotionEffect: an effect type with duration (ticks), amplifier and display flags.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
    public PotionEffectType getType() { return type; }
}
