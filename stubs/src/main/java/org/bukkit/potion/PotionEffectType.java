// Stand-in for the host's PotionEffectType: the status effects the plug-in applies.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

public final class PotionEffectType {
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration");
    public static final PotionEffectType STRENGTH = new PotionEffectType("strength");

    private final NamespacedKey key;

    private PotionEffectType(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override
    public String toString() { return "PotionEffectType[" + key + "]"; }
}
