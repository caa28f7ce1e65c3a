// Stand-in for the host's ItemStack: a material, an amount and an optional meta; meta is copied in and out.
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    static ItemMeta newMeta(Material type) {
        if (type.isAir()) return null;
        return switch (type) {
            case PLAYER_HEAD, PLAYER_WALL_HEAD -> new SkullMeta();
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new PotionMeta();
            case ENCHANTED_BOOK -> new EnchantmentStorageMeta();
            default -> new ItemMeta();
        };
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.equals(newMeta(type));
    }

    public ItemMeta getItemMeta() {
        return meta == null ? newMeta(type) : meta.clone();
    }

    /**
     * Always stores the copy and returns true; Bukkit returns false when the meta does not suit
     * the material.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    /** Adds an enchantment at any level, whatever the item (no level or item check). */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        // On an air stack getItemMeta gives null, so the next line throws NullPointerException
        // here, whereas Bukkit skips the enchantment.
        ItemMeta m = getItemMeta();
        m.addEnchant(enchantment, level, true);
        meta = m;
    }

    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(metaOrEmpty(), other.metaOrEmpty());
    }

    private ItemMeta metaOrEmpty() {
        return meta == null ? newMeta(type) : meta;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrEmpty());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.serialize() : "") + "}";
    }

    /** Plain map form: type, amount and (when set) the meta's map. */
    private Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        out.put("amount", amount);
        if (hasItemMeta()) out.put("meta", meta.serialize());
        return out;
    }

    private static ItemStack deserialize(Map<?, ?> map) {
        ItemStack stack = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> metaMap) {
            ItemMeta m = newMeta(stack.type);
            m.deserialize(metaMap);
            stack.meta = m;
        }
        return stack;
    }

    /**
     * Writes YAML text as UTF-8 bytes, whereas Paper writes compressed NBT, so bytes from one
     * cannot be read by the other.
     */
    public byte[] serializeAsBytes() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(serialize()).getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        Map<?, ?> map = new Yaml().load(new String(bytes, StandardCharsets.UTF_8));
        return deserialize(map);
    }
}
