// Stand-in for the host's EnchantmentStorageMeta: an enchanted book's stored enchantments.
package org.bukkit.inventory.meta;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.enchantments.Enchantment;

/**
 * A class here; in Bukkit both this and ItemMeta are interfaces that the server implements.
 */
public class EnchantmentStorageMeta extends ItemMeta {
    private LinkedHashMap<Enchantment, Integer> stored = new LinkedHashMap<>();

    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return putEnchant(stored, enchantment, level, ignoreLevelRestriction);
    }

    public Map<Enchantment, Integer> getStoredEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(stored)); }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = super.serialize();
        if (!stored.isEmpty()) out.put("stored-enchants", enchantMap(stored));
        return out;
    }

    @Override
    public void deserialize(Map<?, ?> in) {
        super.deserialize(in);
        if (in.get("stored-enchants") instanceof Map<?, ?> map) stored.putAll(readEnchants(map));
    }

    @Override
    public boolean equals(Object o) { return super.equals(o) && ((EnchantmentStorageMeta) o).stored.equals(stored); }

    @Override
    public int hashCode() { return super.hashCode() * 31 + stored.hashCode(); }
}
