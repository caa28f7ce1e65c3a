// Stand-in for the host's Enchantment: the vanilla enchantments with their keys, max levels and the items they fit.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit, where enchantments come from the server's registry and data packs can add more,
 * this is a fixed set of constants built when the class loads, so getByKey, getByName and values
 * find only these.
 */
public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, String> LEGACY = Map.ofEntries(
            Map.entry("PROTECTION_ENVIRONMENTAL", "protection"), Map.entry("PROTECTION_FIRE", "fire_protection"),
            Map.entry("PROTECTION_FALL", "feather_falling"), Map.entry("PROTECTION_EXPLOSIONS", "blast_protection"),
            Map.entry("PROTECTION_PROJECTILE", "projectile_protection"), Map.entry("OXYGEN", "respiration"),
            Map.entry("WATER_WORKER", "aqua_affinity"), Map.entry("DAMAGE_ALL", "sharpness"), Map.entry("DAMAGE_UNDEAD", "smite"),
            Map.entry("DAMAGE_ARTHROPODS", "bane_of_arthropods"), Map.entry("LOOT_BONUS_MOBS", "looting"),
            Map.entry("SWEEPING_EDGE", "sweeping_edge"), Map.entry("DIG_SPEED", "efficiency"), Map.entry("DURABILITY", "unbreaking"),
            Map.entry("LOOT_BONUS_BLOCKS", "fortune"), Map.entry("ARROW_DAMAGE", "power"), Map.entry("ARROW_KNOCKBACK", "punch"),
            Map.entry("ARROW_FIRE", "flame"), Map.entry("ARROW_INFINITE", "infinity"), Map.entry("LUCK", "luck_of_the_sea"));

    /**
     * Here an item's fit is judged by the suffix of its material name, unlike Bukkit, which checks
     * the game's item tags for each enchantment.
     */
    private static final Predicate<Material> HEAD = m -> m.name().endsWith("_HELMET");
    private static final Predicate<Material> CHEST = m -> m.name().endsWith("_CHESTPLATE");
    private static final Predicate<Material> LEGS = m -> m.name().endsWith("_LEGGINGS");
    private static final Predicate<Material> FEET = m -> m.name().endsWith("_BOOTS");
    private static final Predicate<Material> ARMOR = HEAD.or(CHEST).or(LEGS).or(FEET);
    private static final Predicate<Material> SWORD = m -> m.name().endsWith("_SWORD");
    private static final Predicate<Material> WEAPON = SWORD.or(m -> m.name().endsWith("_AXE"));
    private static final Predicate<Material> DIGGER = m -> m.name().endsWith("_PICKAXE") || m.name().endsWith("_AXE")
            || m.name().endsWith("_SHOVEL") || m.name().endsWith("_HOE");
    private static final Predicate<Material> BOW = m -> m == Material.BOW;
    private static final Predicate<Material> CROSSBOW = m -> m == Material.CROSSBOW;
    private static final Predicate<Material> TRIDENT = m -> m == Material.TRIDENT;
    private static final Predicate<Material> ROD = m -> m == Material.FISHING_ROD;
    private static final Predicate<Material> MACE = m -> m == Material.MACE;
    private static final Predicate<Material> BREAKABLE = ARMOR.or(WEAPON).or(DIGGER).or(BOW).or(CROSSBOW).or(TRIDENT).or(ROD).or(MACE)
            .or(m -> m == Material.SHEARS || m == Material.SHIELD || m == Material.ELYTRA || m == Material.FLINT_AND_STEEL
                    || m == Material.CARROT_ON_A_STICK || m == Material.BRUSH);

    public static final Enchantment PROTECTION = reg("protection", 4, ARMOR);
    public static final Enchantment FIRE_PROTECTION = reg("fire_protection", 4, ARMOR);
    public static final Enchantment FEATHER_FALLING = reg("feather_falling", 4, FEET);
    public static final Enchantment BLAST_PROTECTION = reg("blast_protection", 4, ARMOR);
    public static final Enchantment PROJECTILE_PROTECTION = reg("projectile_protection", 4, ARMOR);
    public static final Enchantment RESPIRATION = reg("respiration", 3, HEAD);
    public static final Enchantment AQUA_AFFINITY = reg("aqua_affinity", 1, HEAD);
    public static final Enchantment THORNS = reg("thorns", 3, ARMOR);
    public static final Enchantment DEPTH_STRIDER = reg("depth_strider", 3, FEET);
    public static final Enchantment FROST_WALKER = reg("frost_walker", 2, FEET);
    public static final Enchantment BINDING_CURSE = reg("binding_curse", 1, ARMOR.or(m -> m == Material.ELYTRA));
    public static final Enchantment SOUL_SPEED = reg("soul_speed", 3, FEET);
    public static final Enchantment SWIFT_SNEAK = reg("swift_sneak", 3, LEGS);
    public static final Enchantment SHARPNESS = reg("sharpness", 5, WEAPON);
    public static final Enchantment SMITE = reg("smite", 5, WEAPON.or(MACE));
    public static final Enchantment BANE_OF_ARTHROPODS = reg("bane_of_arthropods", 5, WEAPON.or(MACE));
    public static final Enchantment KNOCKBACK = reg("knockback", 2, SWORD);
    public static final Enchantment FIRE_ASPECT = reg("fire_aspect", 2, SWORD.or(MACE));
    public static final Enchantment LOOTING = reg("looting", 3, SWORD);
    public static final Enchantment SWEEPING_EDGE = reg("sweeping_edge", 3, SWORD);
    public static final Enchantment EFFICIENCY = reg("efficiency", 5, DIGGER.or(m -> m == Material.SHEARS));
    public static final Enchantment SILK_TOUCH = reg("silk_touch", 1, DIGGER);
    public static final Enchantment UNBREAKING = reg("unbreaking", 3, BREAKABLE);
    public static final Enchantment FORTUNE = reg("fortune", 3, DIGGER);
    public static final Enchantment POWER = reg("power", 5, BOW);
    public static final Enchantment PUNCH = reg("punch", 2, BOW);
    public static final Enchantment FLAME = reg("flame", 1, BOW);
    public static final Enchantment INFINITY = reg("infinity", 1, BOW);
    public static final Enchantment LUCK_OF_THE_SEA = reg("luck_of_the_sea", 3, ROD);
    public static final Enchantment LURE = reg("lure", 3, ROD);
    public static final Enchantment LOYALTY = reg("loyalty", 3, TRIDENT);
    public static final Enchantment IMPALING = reg("impaling", 5, TRIDENT);
    public static final Enchantment RIPTIDE = reg("riptide", 3, TRIDENT);
    public static final Enchantment CHANNELING = reg("channeling", 1, TRIDENT);
    public static final Enchantment MULTISHOT = reg("multishot", 1, CROSSBOW);
    public static final Enchantment QUICK_CHARGE = reg("quick_charge", 3, CROSSBOW);
    public static final Enchantment PIERCING = reg("piercing", 4, CROSSBOW);
    public static final Enchantment DENSITY = reg("density", 5, MACE);
    public static final Enchantment BREACH = reg("breach", 4, MACE);
    public static final Enchantment WIND_BURST = reg("wind_burst", 3, MACE);
    public static final Enchantment MENDING = reg("mending", 1, BREAKABLE);
    public static final Enchantment VANISHING_CURSE = reg("vanishing_curse", 1, BREAKABLE.or(m -> m == Material.COMPASS));

    /**
     * These exclusive groups are fixed here, while Bukkit takes conflicts from the game's own
     * enchantment data.
     */
    private static final List<Set<String>> EXCLUSIVE = List.of(
            Set.of("protection", "fire_protection", "blast_protection", "projectile_protection"),
            Set.of("sharpness", "smite", "bane_of_arthropods", "density", "breach"),
            Set.of("silk_touch", "fortune"), Set.of("infinity", "mending"), Set.of("riptide", "loyalty"),
            Set.of("riptide", "channeling"), Set.of("multishot", "piercing"), Set.of("depth_strider", "frost_walker"));

    private final NamespacedKey key;
    private final int maxLevel;
    private final Predicate<Material> target;

    private Enchantment(NamespacedKey key, int maxLevel, Predicate<Material> target) {
        this.key = key;
        this.maxLevel = maxLevel;
        this.target = target;
    }

    private static Enchantment reg(String key, int maxLevel, Predicate<Material> target) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(key), maxLevel, target);
        BY_KEY.put(enchantment.key, enchantment);
        return enchantment;
    }

    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }

    public boolean canEnchantItem(ItemStack item) {
        return item.getType() == Material.BOOK || item.getType() == Material.ENCHANTED_BOOK || target.test(item.getType());
    }

    /** True for itself and for enchantments that cannot share an item with it (protection kinds, damage kinds, ...). */
    public boolean conflictsWith(Enchantment other) {
        if (other == this) return true;
        for (Set<String> group : EXCLUSIVE) {
            if (group.contains(key.getKey()) && group.contains(other.key.getKey())) return true;
        }
        return false;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    public static Enchantment getByName(String name) {
        if (name == null) return null;
        String upper = name.toUpperCase(Locale.ROOT);
        return BY_KEY.get(NamespacedKey.minecraft(LEGACY.getOrDefault(upper, upper.toLowerCase(Locale.ROOT))));
    }

    public static Enchantment[] values() {
        return BY_KEY.values().toArray(new Enchantment[0]);
    }

    @Override
    public String toString() { return "Enchantment[" + key + "]"; }
}
