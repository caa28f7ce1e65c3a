// Stand-in for the host's ItemMeta: an item's name, lore, enchantments, flags, model data and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A class with its own state here; in Bukkit ItemMeta is an interface whose implementation comes
 * from the server.
 */
public class ItemMeta implements Cloneable {
    static final MiniMessage MM = MiniMessage.miniMessage();
    static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glintOverride;
    private PersistentDataContainer pdc = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : LEGACY.serialize(displayName); }
    public void setDisplayName(String name) { this.displayName = name == null ? null : LEGACY.deserialize(name); }

    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lines) { this.lore = lines == null ? null : new ArrayList<>(lines); }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public void setLore(List<String> lines) {
        if (lines == null) { lore = null; return; }
        lore = new ArrayList<>();
        for (String line : lines) lore.add(LEGACY.deserialize(line));
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return putEnchant(enchants, enchantment, level, ignoreLevelRestriction);
    }

    /** Puts a level unless it is outside 1..max and the restriction holds; true when the map changed. */
    static boolean putEnchant(Map<Enchantment, Integer> map, Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Bukkit's check uses the enchantment's start level as the lower bound rather than a fixed
        // 1.
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        Integer old = map.put(enchantment, level);
        return old == null || old != level;
    }

    public int getEnchantLevel(Enchantment enchantment) { return enchants.getOrDefault(enchantment, 0); }
    public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(enchants)); }

    public void addItemFlags(ItemFlag... itemFlags) { Collections.addAll(flags, itemFlags); }

    public void setEnchantmentGlintOverride(Boolean override) { this.glintOverride = override; }

    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.pdc = pdc.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes this meta as a plain map (texts as MiniMessage), the form items are saved in. */
    public Map<String, Object> serialize() {
        // Unlike Bukkit's serialized meta, this map has no meta-type entry naming the kind of
        // meta.
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) out.put("name", MM.serialize(displayName));
        if (lore != null) out.put("lore", lore.stream().map(MM::serialize).toList());
        if (!enchants.isEmpty()) out.put("enchants", enchantMap(enchants));
        if (!flags.isEmpty()) out.put("flags", flags.stream().map(Enum::name).toList());
        if (glintOverride != null) out.put("glint", glintOverride);
        if (!pdc.isEmpty()) out.put("pdc", pdc.toMap());
        return out;
    }

    /** Reads what {@link #serialize()} wrote. */
    public void deserialize(Map<?, ?> in) {
        // Merges into this existing meta, keeping enchants and flags already present, whereas
        // Bukkit's deserialization builds a new meta from the map.
        if (in.get("name") != null) displayName = MM.deserialize(String.valueOf(in.get("name")));
        if (in.get("lore") instanceof List<?> lines) {
            lore = new ArrayList<>();
            for (Object line : lines) lore.add(MM.deserialize(String.valueOf(line)));
        }
        if (in.get("enchants") instanceof Map<?, ?> map) enchants.putAll(readEnchants(map));
        if (in.get("flags") instanceof List<?> list) for (Object f : list) flags.add(ItemFlag.valueOf(String.valueOf(f)));
        if (in.get("glint") instanceof Boolean b) glintOverride = b;
        if (in.get("pdc") instanceof Map<?, ?> map) pdc = PersistentDataContainer.fromMap(map);
    }

    static Map<String, Object> enchantMap(Map<Enchantment, Integer> enchants) {
        Map<String, Object> out = new LinkedHashMap<>();
        enchants.forEach((e, level) -> out.put(e.getKey().toString(), level));
        return out;
    }

    static Map<Enchantment, Integer> readEnchants(Map<?, ?> map) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(k))), ((Number) v).intValue()));
        return out;
    }

    // Texts compare by their serialized form, as the host compares the stored item data.
    private String nameText() { return displayName == null ? null : MM.serialize(displayName); }
    private List<String> loreText() { return lore == null ? null : lore.stream().map(MM::serialize).toList(); }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        ItemMeta m = (ItemMeta) o;
        return Objects.equals(nameText(), m.nameText()) && Objects.equals(loreText(), m.loreText()) && enchants.equals(m.enchants)
                && flags.equals(m.flags)
                && Objects.equals(glintOverride, m.glintOverride) && pdc.equals(m.pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nameText(), loreText(), enchants, flags, glintOverride, pdc);
    }
}
