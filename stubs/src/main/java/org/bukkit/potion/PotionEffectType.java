// Stand-in for the host's PotionEffectType: the status effects, looked up by key or name.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.NamespacedKey;

public final class PotionEffectType {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = reg("speed");
    public static final PotionEffectType SLOWNESS = reg("slowness");
    public static final PotionEffectType HASTE = reg("haste");
    public static final PotionEffectType STRENGTH = reg("strength");
    public static final PotionEffectType INSTANT_HEALTH = reg("instant_health");
    public static final PotionEffectType JUMP_BOOST = reg("jump_boost");
    public static final PotionEffectType REGENERATION = reg("regeneration");
    public static final PotionEffectType RESISTANCE = reg("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = reg("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = reg("water_breathing");
    public static final PotionEffectType INVISIBILITY = reg("invisibility");
    public static final PotionEffectType NIGHT_VISION = reg("night_vision");
    public static final PotionEffectType WEAKNESS = reg("weakness");
    public static final PotionEffectType POISON = reg("poison");
    public static final PotionEffectType GLOWING = reg("glowing");
    public static final PotionEffectType ABSORPTION = reg("absorption");
    public static final PotionEffectType SATURATION = reg("saturation");

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) { this.key = key; }

    private static PotionEffectType reg(String key) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(key));
        BY_KEY.put(type.key, type);
        return type;
    }

    public NamespacedKey getKey() { return key; }

    public static PotionEffectType getByKey(NamespacedKey key) { return BY_KEY.get(key); }

    public static PotionEffectType getByName(String name) {
        return BY_KEY.get(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public String toString() { return "PotionEffectType[" + key + "]"; }
}
