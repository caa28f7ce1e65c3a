/*
 * Round-trips a sword with a name, lore and an enchantment through ItemSerializer's Base64 form.
 * It compares the whole stack and each part, then checks the empty cases: null gives an empty
 * string, and an empty string gives null.
 */
package com.fenvonix.lifestealessentials.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvonix.lifestealessentials.gui.ItemBuilder;

import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ItemSerializerTest {

    @Test
    void roundTripsAnItemWithNameLoreAndEnchantment() {
        ItemStack sword = new ItemBuilder(Material.DIAMOND_SWORD)
                .name("<gold>Reaper")
                .lore(List.of("<gray>Forged in the nether", "<red>Soulbound"))
                .build();
        // addUnsafeEnchantment skips Bukkit's checks on item type and level.
        sword.addUnsafeEnchantment(Enchantment.SHARPNESS, 5);

        ItemStack copy = ItemSerializer.fromBase64(ItemSerializer.toBase64(sword));

        // Whole-stack equality is backed up by separate checks on the name, lore and level, so a
        // failure shows which part was lost.
        assertEquals(sword, copy);
        ItemMeta meta = copy.getItemMeta();
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        assertEquals("Reaper", plain.serialize(meta.displayName()));
        assertEquals(List.of("Forged in the nether", "Soulbound"), meta.lore().stream().map(plain::serialize).toList());
        assertEquals(5, copy.getEnchantmentLevel(Enchantment.SHARPNESS));
        assertEquals("", ItemSerializer.toBase64(null));
        assertNull(ItemSerializer.fromBase64(""));
    }
}
