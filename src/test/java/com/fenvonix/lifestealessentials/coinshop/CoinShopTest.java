package com.fenvonix.lifestealessentials.coinshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CoinShopTest extends PluginTestBase {

    private double coins(CraftPlayer player) {
        return module(CurrencyModule.class).getCurrencyManager().get(player.getUniqueId(), CurrencyType.COINS);
    }

    /** Opens /coinshop, then a category from the main page, then clicks an option; returns what was said. */
    private String buy(CraftPlayer player, int categorySlot, int optionSlot) {
        type(player, "/coinshop");
        player.click(categorySlot);
        player.clearMessages();
        player.click(optionSlot);
        return String.join("\n", player.getMessages());
    }

    private static boolean hasColor(Component component, NamedTextColor color) {
        if (color.equals(component.color())) {
            return true;
        }
        return component.children().stream().anyMatch(child -> hasColor(child, color));
    }

    @Test
    void coinsBuyTagsVaultsChatStylesAndGems() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        assertTrue(buy(bob, 11, 10).contains("Not enough coins. You need 250"), "refused without coins");
        type(bob, "/vault");
        bob.click(1);
        assertTrue(bob.getMessages().contains("You do not own vault 2."));

        server.dispatchCommand(server.getConsoleSender(), "eco give Bob COINS 2000");
        assertEquals(2000.0, coins(bob));

        assertTrue(buy(bob, 11, 10).contains("Purchased tag: [ROYAL]"));
        assertEquals(1750.0, coins(bob));
        alice.clearMessages();
        bob.chat("gg");
        String line = alice.getMessages().get(alice.getMessages().size() - 1);
        assertTrue(line.contains("Bob [ROYAL]") && line.endsWith("gg"), line);

        assertTrue(buy(bob, 13, 20).contains("Purchased vault 2."));
        assertEquals(1300.0, coins(bob));
        assertTrue(buy(bob, 13, 20).contains("You already own vault 2."));
        assertEquals(1300.0, coins(bob));
        type(bob, "/vault");
        bob.click(1);
        server.tick(1);
        assertTrue(title(bob).contains("Vault 2 Storage"), title(bob));
        bob.closeInventory();

        assertTrue(buy(bob, 15, 10).contains("Purchased chat style: Gold"));
        assertEquals(1150.0, coins(bob));
        alice.clearMessages();
        bob.chat("shiny");
        List<Component> seen = alice.getMessageComponents();
        assertTrue(hasColor(seen.get(seen.size() - 1), NamedTextColor.GOLD), "message in gold");

        assertTrue(buy(bob, 17, 20).contains("Purchased gem: Regeneration Gem"));
        assertEquals(650.0, coins(bob));
        boolean gem = false;
        for (ItemStack item : bob.getInventory().getContents()) {
            gem |= item != null && item.getType() == Material.PINK_CANDLE;
        }
        assertTrue(gem);
        assertTrue(buy(bob, 17, 24).contains("Purchased gem"));
        assertTrue(buy(bob, 17, 20).contains("Not enough coins"), "refused when short");
        assertEquals(150.0, coins(bob));
    }
}
