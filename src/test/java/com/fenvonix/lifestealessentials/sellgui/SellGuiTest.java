/*
 * Opens the /sell GUI with chosen hotbar items, moves them in with clicks, and checks what
 * happens. Confirm pays for priced items and returns the rest. Cancel and close give everything
 * back. Items the GUI rejects never enter it. The slot constants use the raw numbering of the open
 * view, where the 54 GUI slots come first, followed by the player's own inventory.
 */
package com.fenvonix.lifestealessentials.sellgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class SellGuiTest extends PluginTestBase {
    /**
     * 54 + 27 is 81. The 27 main-inventory slots follow the 54 GUI slots, so slot 81 is the first
     * hotbar slot.
     */
    private static final int HOTBAR_0 = 54 + 27;
    private static final int CANCEL = 48;
    private static final int CONFIRM = 50;

    /**
     * Hotbar item i goes into player slot i. That is how HOTBAR_0 + i in the tests reaches it.
     */
    private CraftPlayer openWith(ItemStack... hotbar) {
        CraftPlayer alice = join("Alice");
        for (int i = 0; i < hotbar.length; i++) {
            alice.getInventory().setItem(i, hotbar[i]);
        }
        type(alice, "/sell");
        assertTrue(title(alice).contains("Sell Items"));
        return alice;
    }

    /**
     * An item with no lore yields an empty list, so tests can compare it to List.of().
     */
    private static List<String> lore(ItemStack item) {
        List<String> lines = new ArrayList<>();
        List<Component> lore = item.getItemMeta().lore();
        if (lore != null) {
            lore.forEach(line -> lines.add(PlainTextComponentSerializer.plainText().serialize(line)));
        }
        return lines;
    }

    private static ItemStack find(Inventory inventory, Material type) {
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    @Test
    void confirmPaysForPricedItemsShowingTheirWorthAndReturnsTheRest() {
        CraftPlayer alice = openWith(new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.DIRT, 2));
        Inventory gui = alice.getOpenInventory().getTopInventory();

        // The shift-click moves the diamonds into the GUI. The plain click on the dirt picks it
        // onto the cursor, and the click on slot 20 puts it down there.
        alice.click(HOTBAR_0, ClickType.SHIFT_LEFT);
        alice.click(HOTBAR_0 + 1);
        alice.click(20);
        // One tick lets the worth lore update after the clicks.
        server.tick(1);

        // The diamonds are worth 3 × $100 = $300. The unpriced dirt gets no lore.
        assertEquals(List.of("Worth: $300 (3x $100)"), lore(find(gui, Material.DIAMOND)));
        assertEquals(List.of(), lore(find(gui, Material.DIRT)));

        alice.click(CONFIRM);

        assertEquals(300, money(alice));
        assertEquals("$300", alice.getTitles().get(0));
        assertEquals("You sold 3 items in this batch", alice.getSubtitles().get(0));
        assertNull(find(alice.getInventory(), Material.DIAMOND));
        // The dirt had no price, so it comes back with its amount of 2 unchanged.
        assertEquals(2, find(alice.getInventory(), Material.DIRT).getAmount());
        assertTrue(alice.getOpenInventory().getTopInventory() != gui);
    }

    @Test
    void cancelCloseAndNothingToSellGiveTheItemsBack() {
        CraftPlayer alice = openWith(new ItemStack(Material.DIAMOND, 2), new ItemStack(Material.BARRIER));

        // The barrier is refused with a message and never enters the GUI.
        alice.click(HOTBAR_0 + 1, ClickType.SHIFT_LEFT);
        assertTrue(alice.getMessages().contains("That item cannot be placed in this GUI."));

        alice.click(HOTBAR_0, ClickType.SHIFT_LEFT);
        server.tick(1);
        alice.click(CANCEL);
        ItemStack back = find(alice.getInventory(), Material.DIAMOND);
        assertEquals(2, back.getAmount());
        // Returned items must have the worth lore removed again.
        assertEquals(List.of(), lore(back));

        type(alice, "/sell");
        alice.click(HOTBAR_0, ClickType.SHIFT_LEFT);
        // Closing the GUI without confirming also returns what was placed in it.
        alice.closeInventory(InventoryCloseEvent.Reason.PLAYER);
        assertEquals(2, find(alice.getInventory(), Material.DIAMOND).getAmount());

        alice.getInventory().setItem(2, new ItemStack(Material.DIRT));
        type(alice, "/sell");
        alice.click(HOTBAR_0 + 2, ClickType.SHIFT_LEFT);
        // A GUI holding only unpriced dirt cannot be confirmed. The dirt comes back when the GUI
        // closes, and no money is paid.
        alice.click(CONFIRM);
        assertTrue(alice.getMessages().contains("Place sellable items in the GUI first."));
        alice.closeInventory(InventoryCloseEvent.Reason.PLAYER);
        assertEquals(1, find(alice.getInventory(), Material.DIRT).getAmount());
        assertEquals(0, money(alice));
    }
}
