/*
 * Buys from each coin shop category through the GUI and checks the balance after every step and
 * the effect the purchase has. The buy helper opens /coinshop, clicks a category slot, then
 * presses an option. Costs follow from the balances: tag 250, vault 450, gold chat style 150, each
 * gem 500. The test starts from 2000 coins and ends at 150.
 */
package com.fenvonix.lifestealessentials.coinshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;
import com.fenvonix.lifestealessentials.currency.CurrencyType;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

class CoinShopTest extends PluginTestBase {

    /** Opens /coinshop, then a category from the main page, then clicks an option; returns what was said. */
    private String buy(CraftPlayer player, int categorySlot, int optionSlot) {
        type(player, "/coinshop");
        player.click(categorySlot);
        return press(player, optionSlot);
    }

    @Test
    void coinsBuyTagsVaultsChatStylesAndGems() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        // Before any coins are given, the tag option refuses and names its 250 price.
        assertTrue(buy(bob, 11, 10).contains("Not enough coins. You need 250"), "refused without coins");

        // Coins are granted from the console, so no player needs permission to do it.
        server.dispatchCommand(server.getConsoleSender(), "eco give Bob COINS 2000");
        assertEquals(2000.0, balance(bob, CurrencyType.COINS));

        assertTrue(buy(bob, 11, 10).contains("Purchased tag: [ROYAL]"));
        // 2000 - 250 = 1750.
        assertEquals(1750.0, balance(bob, CurrencyType.COINS));
        alice.clearMessages();
        bob.chat("gg");
        String line = alice.getMessages().get(alice.getMessages().size() - 1);
        // Alice now sees the bought tag after Bob's name in his chat line.
        assertTrue(line.contains("Bob [ROYAL]") && line.endsWith("gg"), line);

        assertTrue(buy(bob, 13, 20).contains("Purchased vault 2."));
        // Vault 2 costs 450: 1750 - 450 = 1300. Buying it a second time is refused and charges
        // nothing.
        assertEquals(1300.0, balance(bob, CurrencyType.COINS));
        assertTrue(buy(bob, 13, 20).contains("You already own vault 2."));
        assertEquals(1300.0, balance(bob, CurrencyType.COINS));
        type(bob, "/vault");
        // Slot 1 of the vault menu opens vault 2; the title is checked after one tick.
        bob.click(1);
        server.tick(1);
        assertTrue(title(bob).contains("Vault 2 Storage"), title(bob));
        bob.closeInventory();

        assertTrue(buy(bob, 15, 10).contains("Purchased chat style: Gold"));
        // The gold style costs 150: 1300 - 150 = 1150.
        assertEquals(1150.0, balance(bob, CurrencyType.COINS));
        alice.clearMessages();
        bob.chat("shiny");
        List<Component> seen = alice.getMessageComponents();
        assertNotNull(findPart(seen.get(seen.size() - 1), part -> NamedTextColor.GOLD.equals(part.color())), "message in gold");

        assertTrue(buy(bob, 17, 20).contains("Purchased gem: Regeneration Gem"));
        // The Regeneration Gem costs 500: 1150 - 500 = 650. It is handed over as a pink candle
        // item.
        assertEquals(650.0, balance(bob, CurrencyType.COINS));
        assertTrue(count(bob, Material.PINK_CANDLE) > 0);
        assertTrue(buy(bob, 17, 24).contains("Purchased gem"));
        // The second gem brings 650 down to 150, which is below the 500 another gem needs, so the
        // third purchase is refused and nothing is charged.
        assertTrue(buy(bob, 17, 20).contains("Not enough coins"), "refused when short");
        assertEquals(150.0, balance(bob, CurrencyType.COINS));
    }
}
