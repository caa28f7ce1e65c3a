package com.fenvonix.lifestealessentials.shardshop;

import com.fenvonix.lifestealessentials.gui.ItemBuilder;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * What the shard shop sells. {@code value()} is the EXP levels, the money amount or, for tools, the hours
 * a tool lasts after purchase; gems, the book and the spawner carry no value.
 */
public enum ShardItem {
    EXP_LEVELS(10, 40, "&a&l10 EXP Levels", RewardType.EXP, 10),
    MONEY(11, 50, "&6&l$10,000 Money", RewardType.MONEY, 10_000),
    REGENERATION_GEM(13, 500, "&d&lRegeneration Gem", RewardType.GEM, 0),
    STRENGTH_GEM(14, 500, "&c&lStrength Gem", RewardType.GEM, 0),
    SILK_TOUCH_I(16, 150, "&b&lSilk Touch I Book", RewardType.BOOK, 0),
    DRILL(20, 300, "&e&lDrill", RewardType.TOOL, 24),
    TREE_CHOPPER(22, 250, "&2&lTree Chopper", RewardType.TOOL, 24),
    MULTITOOL(24, 400, "&b&lMultitool", RewardType.TOOL, 24),
    ZOMBIE_SPAWNER(31, 1000, "&5&lZombie Spawner", RewardType.SPAWNER, 0);

    public enum RewardType {
        EXP,
        MONEY,
        GEM,
        BOOK,
        TOOL,
        SPAWNER
    }

    /**
     * Inventory position of the entry, for example 13 and 14 for the two gems side by side.
     */
    private final int slot;
    /**
     * Amount charged for one purchase of this entry.
     */
    private final int price;
    private final String displayName;
    private final RewardType rewardType;
    private final int value;

    ShardItem(int slot, int price, String displayName, RewardType rewardType, int value) {
        this.slot = slot;
        this.price = price;
        this.displayName = displayName;
        this.rewardType = rewardType;
        this.value = value;
    }

    public int slot() {
        return slot;
    }

    public int price() {
        return price;
    }

    public String displayName() {
        return displayName;
    }

    public RewardType rewardType() {
        return rewardType;
    }

    public int value() {
        return value;
    }

    /** The item handed over on purchase; null for EXP and MONEY, which are paid directly. */
    public ItemStack createRewardItem(ShardShopModule module) {
        // The switch expression must cover every constant, so a new constant without a case fails
        // to compile.
        return switch (this) {
            case EXP_LEVELS, MONEY -> null;
            case REGENERATION_GEM -> gem(module, Material.PINK_CANDLE, "regen", "<gray>Hold in your off-hand for Regeneration.");
            case STRENGTH_GEM -> gem(module, Material.RED_CANDLE, "strength", "<gray>Hold in your off-hand for Strength.");
            case SILK_TOUCH_I -> silkTouchBook();
            case DRILL -> tool(module, Material.DIAMOND_PICKAXE, "drill", "<gray>Mines a 3x3 area of the same block.");
            case TREE_CHOPPER -> tool(module, Material.DIAMOND_AXE, "tree_chopper", "<gray>Fells a whole tree at once.");
            case MULTITOOL -> tool(module, Material.NETHERITE_PICKAXE, "multitool", "<gray>Instantly mines stone, wood and dirt.");
            // The mob type is stored as the string ZOMBIE under spawnerTypeKey on the named
            // spawner item.
            case ZOMBIE_SPAWNER -> tagged(new ItemBuilder(Material.SPAWNER).name(displayName)
                    .lore(List.of("<gray>Place it to spawn zombies.")).build(), module.spawnerTypeKey(), "ZOMBIE");
        };
    }

    /**
     * Builds a glowing named item and stores the gem's type string, such as regen, under
     * gemTypeKey.
     */
    private ItemStack gem(ShardShopModule module, Material material, String type, String description) {
        ItemStack gem = new ItemBuilder(material).name(displayName).lore(List.of(description)).glow().build();
        return tagged(gem, module.gemTypeKey(), type);
    }

    private ItemStack tool(ShardShopModule module, Material material, String type, String description) {
        // Hours become milliseconds in long arithmetic: 24 × 60 × 60 × 1000 = 86,400,000, so a
        // tool created now expires one day later. The 60L literal keeps larger values from
        // overflowing int.
        long expiry = System.currentTimeMillis() + value * 60L * 60L * 1000L;
        ItemStack tool = new ItemBuilder(material).name(displayName)
                .lore(List.of(description, "<red>Expires " + value + "h after purchase.")).glow().build();
        // tagged has already written and saved the meta, so the meta is fetched again here;
        // reusing an older copy would drop the type tag.
        tool = tagged(tool, module.toolTypeKey(), type);
        ItemMeta meta = tool.getItemMeta();
        meta.getPersistentDataContainer().set(module.toolExpiryKey(), PersistentDataType.LONG, expiry);
        tool.setItemMeta(meta);
        return tool;
    }

    private ItemStack silkTouchBook() {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        // If the lookup returns null or the meta is not EnchantmentStorageMeta, the book is still
        // returned named but without the stored enchantment.
        Enchantment silkTouch = Enchantment.getByKey(NamespacedKey.minecraft("silk_touch"));
        if (silkTouch != null && book.getItemMeta() instanceof EnchantmentStorageMeta meta) {
            meta.addStoredEnchant(silkTouch, 1, false);
            book.setItemMeta(meta);
        }
        return new ItemBuilder(book).name(displayName).build();
    }

    /**
     * Writes one STRING entry into the item's persistent data container. The changes only take
     * effect once setItemMeta is called, after which the same stack is returned.
     */
    private static ItemStack tagged(ItemStack item, NamespacedKey key, String value) {
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(key, PersistentDataType.STRING, value);
        item.setItemMeta(meta);
        return item;
    }
}
