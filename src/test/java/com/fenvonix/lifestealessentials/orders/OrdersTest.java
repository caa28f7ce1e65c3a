/*
 * Tests the /orders buy-order feature from start to end through its GUIs. Items are picked by
 * searching in a sign editor, and amounts and prices are entered as sign text. The creator pays
 * amount times price up front, a supplier is paid per item delivered, and cancelling refunds what
 * is left. Delivered items reach an offline creator on join, even after a restart. The helpers
 * click slots found by material or by display name and wait two ticks around each sign prompt.
 */
package com.fenvonix.lifestealessentials.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.PluginTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class OrdersTest extends PluginTestBase {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    @Test
    void createsEnchantedToolOrderAndHoldsTheMoney() {
        CraftPlayer alice = join("Alice");
        // 10,000 money, enough for the orders below and used to check what each order holds back.
        setMoney(alice, 10_000);
        type(alice, "/orders");
        assertTrue(title(alice).contains("Orders"));
        alice.click(slotNamed(alice, "Create Order"));
        search(alice, "diamond_sword");
        alice.click(slotOf(alice, Material.DIAMOND_SWORD));
        assertTrue(title(alice).contains("Enchant"));
        // Clicking the enchanted book picks an enchantment for the sword; the order item then
        // carries exactly one enchant.
        alice.click(slotOf(alice, Material.ENCHANTED_BOOK));
        alice.click(slotNamed(alice, "Confirm"));
        typePrompt(alice, "2");
        // An amount of 2 at a price of 1k each holds back 2 × 1000, leaving 10,000 − 2,000 =
        // 8,000.
        typePrompt(alice, "1k");
        assertTrue(title(alice).contains("Confirm Order"));
        alice.click(slotNamed(alice, "Confirm"));
        assertTrue(String.join("\n", alice.getMessages()).contains("Order created"));
        assertEquals(8_000, money(alice));

        OrderEntry order = module(OrdersModule.class).getManager().ordersFor(alice.getUniqueId()).get(0);
        assertEquals(Material.DIAMOND_SWORD, order.getItem().getType());
        assertEquals(1, order.getItem().getItemMeta().getEnchants().size());
        assertEquals(2, order.getRemainingAmount());
    }

    @Test
    void supplierIsPaidForPartAndCreatorCancelsTheRestForRefund() throws Exception {
        File config = new File(plugin.getDataFolder(), "orders.yml");
        // The config text is saved before any order exists, to show that orders are stored under
        // data/ and orders.yml is left unchanged.
        String before = Files.readString(config.toPath());
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        setMoney(alice, 10_000);
        createOrder(alice, "diamond", Material.DIAMOND, "10", "100");
        // 10 diamonds at 100 each holds back 1,000 of the 10,000.
        assertEquals(9_000, money(alice));
        restart();
        assertEquals(before, Files.readString(config.toPath()), "orders config kept; the orders live under data/");

        supply(bob, Material.DIAMOND, 4);
        // 4 of the 10 delivered at 100 each pays Bob 400, and the diamonds go to Alice straight
        // away because she is online.
        assertEquals(400, money(bob));
        assertEquals(0, count(bob, Material.DIAMOND));
        assertTrue(String.join("\n", alice.getMessages()).contains("Bob fulfilled x4"));
        assertEquals(4, count(alice, Material.DIAMOND));

        type(alice, "/orders");
        alice.click(slotNamed(alice, "My Orders"));
        assertTrue(title(alice).contains("My Orders"));
        int mine = slotOf(alice, Material.DIAMOND);
        // The order's lore shows the 6 that are still open.
        assertTrue(lore(alice, mine).contains("6"), lore(alice, mine));
        alice.click(mine);
        assertTrue(String.join("\n", alice.getMessages()).contains("refunded"));
        // Clicking her own order cancels it and refunds the 6 open × 100 = 600: 9,000 + 600 =
        // 9,600.
        assertEquals(9_600, money(alice));
        assertTrue(module(OrdersModule.class).getManager().activeOrdersSorted().isEmpty());
    }

    @Test
    void supplyingMoreThanRemainsPaysForTheRestAndHandsBackTheExcessOnce() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        setMoney(alice, 1_000);
        createOrder(alice, "diamond", Material.DIAMOND, "3", "50");

        // Only 3 are wanted at 50, so Bob is paid 150 and the order completes.
        supply(bob, Material.DIAMOND, 5);
        assertTrue(String.join("\n", bob.getMessages()).contains("Order completed"));
        assertEquals(150, money(bob));
        bob.closeInventory();
        // The 2 extra diamonds come back once Bob closes the GUI, and exactly once, since he ends
        // with 2, not 4 or 7.
        assertEquals(2, count(bob, Material.DIAMOND));
        assertEquals(3, count(alice, Material.DIAMOND));
        assertTrue(module(OrdersModule.class).getManager().activeOrdersSorted().isEmpty());
    }

    @Test
    void offlineCreatorReceivesTheSuppliedItemsOnceOnJoinAfterARestart() throws Exception {
        CraftPlayer carol = join("Carol");
        CraftPlayer bob = join("Bob");
        setMoney(carol, 1_000);
        createOrder(carol, "emerald", Material.EMERALD, "5", "10");
        server.quit(carol);

        supply(bob, Material.EMERALD, 5);
        // Carol is offline when the 5 emeralds are delivered; Bob is paid 5 × 10 right away.
        assertEquals(50, money(bob));

        // Restart with one stored pending item that no longer decodes: it is skipped alone
        server.disablePlugin(plugin);
        // The plugin is disabled first, so the edited data file is not overwritten by its save on
        // shutdown.
        File data = new File(plugin.getDataFolder(), OrdersStorage.DATA_FILE);
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(data);
        String pending = "pending-items." + carol.getUniqueId();
        List<String> items = new ArrayList<>(stored.getStringList(pending));
        // An entry that cannot be decoded is put first in the pending list, so Carol still getting
        // all 5 emeralds shows it is skipped without losing the rest.
        items.add(0, "not an item");
        stored.set(pending, items);
        stored.save(data);
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();

        carol = server.join("Carol");
        assertTrue(String.join("\n", carol.getMessages()).contains("Bob fulfilled x5"));
        assertEquals(5, count(carol, Material.EMERALD));
        server.quit(carol);
        // After one more quit and join Carol still has 5 emeralds, so the pending items are not
        // given a second time.
        assertEquals(5, count(server.join("Carol"), Material.EMERALD));
    }

    @Test
    void createRefusesBadAmountAndShortMoney() {
        CraftPlayer alice = join("Alice");
        setMoney(alice, 50);
        type(alice, "/orders");
        alice.click(slotNamed(alice, "Create Order"));
        search(alice, "diamond");
        alice.click(slotOf(alice, Material.DIAMOND));
        typePrompt(alice, "abc");
        assertTrue(String.join("\n", alice.getMessages()).contains("Amount must be a number"));
        typePrompt(alice, "5");
        // 5 at 100 costs 500, more than the 50 Alice has, so confirming is refused and her balance
        // is left as it was.
        typePrompt(alice, "100");
        alice.click(slotNamed(alice, "Confirm"));
        assertTrue(String.join("\n", alice.getMessages()).contains("You do not have enough money"));
        assertEquals(50, money(alice));
    }

    /**
     * Opens /orders, searches for the query, picks the material and enters the amount and then the
     * price, each as sign text before confirming. It checks no messages; the callers check the
     * balances.
     */
    private void createOrder(CraftPlayer player, String query, Material material, String amount, String price) {
        type(player, "/orders");
        player.click(slotNamed(player, "Create Order"));
        search(player, query);
        player.click(slotOf(player, material));
        typePrompt(player, amount);
        typePrompt(player, price);
        player.click(slotNamed(player, "Confirm"));
    }

    /** Gives the supplier the items, opens the order for them from /orders, places them and confirms. */
    private void supply(CraftPlayer supplier, Material material, int amount) {
        supplier.getInventory().addItem(new ItemStack(material, amount));
        type(supplier, "/orders");
        supplier.click(slotOf(supplier, material));
        assertTrue(title(supplier).contains("Fulfill Order"));
        // The items go into raw slot 0 of the fulfil GUI before the confirm button is clicked.
        place(supplier, material, 0);
        supplier.click(slotNamed(supplier, "Confirm Fulfill"));
    }

    /**
     * The oak sign in the GUI opens the search prompt, and the query is typed into it.
     */
    private void search(CraftPlayer player, String query) {
        player.click(slotOf(player, Material.OAK_SIGN));
        typePrompt(player, query);
    }

    /** Waits for the sign editor the plug-in opens, types the first line, and lets the next step open. */
    private void typePrompt(CraftPlayer player, String line) {
        server.tick(2);
        player.typeSign(line);
        server.tick(2);
    }

    /** Picks up the stack of a material from the player's own rows and puts it in a raw slot of the open GUI. */
    private void place(CraftPlayer player, Material material, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        // Raw slots from the top inventory's size up to countSlots() are the player's own
        // inventory in this view, so only the player's items are searched.
        for (int raw = view.getTopInventory().getSize(); raw < view.countSlots(); raw++) {
            ItemStack item = view.getItem(raw);
            if (item != null && item.getType() == material) {
                player.click(raw);
                player.click(rawSlot);
                return;
            }
        }
        // No stack of that material was found in the player's rows.
        throw new AssertionError("no " + material);
    }

    /**
     * Returns the first top-inventory slot that holds the material, or fails with the GUI title in
     * the message.
     */
    private int slotOf(CraftPlayer player, Material material) {
        ItemStack[] items = player.getOpenInventory().getTopInventory().getContents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getType() == material) {
                return i;
            }
        }
        throw new AssertionError("no " + material + " in " + title(player));
    }

    private int slotNamed(CraftPlayer player, String name) {
        ItemStack[] items = player.getOpenInventory().getTopInventory().getContents();
        for (int i = 0; i < items.length; i++) {
            // Slots that are empty or have no item meta have no display name and are skipped. A
            // match is by substring of the plain text, so the first slot whose name contains the
            // text wins.
            Component shown = items[i] == null || !items[i].hasItemMeta() ? null : items[i].getItemMeta().displayName();
            if (shown != null && PLAIN.serialize(shown).contains(name)) {
                return i;
            }
        }
        throw new AssertionError("no '" + name + "' in " + title(player));
    }
}
