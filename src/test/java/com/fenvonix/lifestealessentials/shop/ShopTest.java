/*
 * Opens /shop and buys from slot 0 by clicking. It checks the price charged, the stack given, and
 * that nothing changes when money or inventory space runs short. It also checks that only an
 * operator can reload the item list from shop.yml.
 */
package com.fenvonix.lifestealessentials.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ShopTest extends PluginTestBase {

    @Test
    void clickBuysOneStackForItsPriceAndRefusesShortMoneyOrFullInventory() {
        CraftPlayer alice = join("Alice");
        setMoney(alice, 400);
        type(alice, "/shop");
        assertTrue(title(alice).contains("Server Shop"));
        // The default shop puts oak logs in the first slot.
        assertEquals(Material.OAK_LOG, alice.getOpenInventory().getTopInventory().getItem(0).getType());

        alice.click(0);
        assertEquals(64, count(alice, Material.OAK_LOG));
        // 400 − 80 shows the 64 logs cost 320. With 80 left, the next click must be refused and
        // change nothing.
        assertEquals(80, money(alice));
        assertTrue(String.join("\n", alice.getMessages()).contains("Purchased 64x Oak Log"));

        alice.clearMessages();
        alice.click(0);
        assertTrue(String.join("\n", alice.getMessages()).contains("Not enough money"));
        assertEquals(64, count(alice, Material.OAK_LOG));
        assertEquals(80, money(alice));

        setMoney(alice, 10_000);
        // All 36 main inventory slots are filled, so even with enough money the purchase is
        // refused and the balance stays 10,000.
        for (int slot = 0; slot < 36; slot++) {
            alice.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
        }
        alice.clearMessages();
        alice.click(0);
        assertTrue(String.join("\n", alice.getMessages()).contains("more free inventory space"));
        assertEquals(10_000, money(alice));
    }

    @Test
    void reloadReadsShopYmlForAdminsOnly() throws Exception {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer bob = join("Bob");
        // The new shop.yml has a single entry, which gives the "(1 items)" count in the reply and
        // the diamond in slot 0.
        Files.writeString(new File(plugin.getDataFolder(), "shop.yml").toPath(),
                "items:\n  diamond:\n    material: DIAMOND\n    amount: 2\n    price: 50\n");
        assertTrue(type(bob, "/shop reload").contains("do not have permission"));
        assertTrue(type(admin, "/shop reload").contains("reloaded (1 items)"));
        type(bob, "/shop");
        assertEquals(Material.DIAMOND, bob.getOpenInventory().getTopInventory().getItem(0).getType());
    }
}
