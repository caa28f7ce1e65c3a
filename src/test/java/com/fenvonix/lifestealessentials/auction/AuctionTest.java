/*
 * Exercises the auction house through commands and clicks in its menus. Listings start at slot 10
 * of the house menu, and buttons sit at 47, 48 and 50. A click on a listing opens a purchase menu
 * whose confirm button is slot 15. The tests cover buying and paying the seller online or at next
 * join, searching by command and sign prompt, sorting, taking back and reclaiming listings,
 * expiry, validation and limits, and persistence across a restart.
 */
package com.fenvonix.lifestealessentials.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.PluginTestBase;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class AuctionTest extends PluginTestBase {

    private static final int FIRST = 10;
    private static final int SEARCH = 47;
    private static final int SORT = 48;
    private static final int MY_LISTINGS = 50;
    private static final int CONFIRM = 15;

    @Test
    void listedSwordIsBoughtAndSellerPaidOnlineOrOnNextJoin() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        setMoney(bob, 5000);
        hold(alice, Material.DIAMOND_SWORD);
        // "1.5k" becomes 1500 and is shown as $1,500.00; listing takes the item out of the
        // seller's hand.
        assertTrue(type(alice, "/ah sell 1.5k").contains("Listing created for $1,500.00"));
        assertTrue(alice.getInventory().getItemInMainHand().getType().isAir());

        type(bob, "/ah");
        assertTrue(title(bob).contains("Auction House"));
        assertEquals(Material.DIAMOND_SWORD, slot(bob, FIRST));
        bob.click(FIRST);
        assertTrue(title(bob).contains("Auction Purchase"));
        // Alice's messages are cleared so that only the sale notice is checked.
        alice.clearMessages();
        assertTrue(press(bob, CONFIRM).contains("Listing purchased for $1,500.00"));
        assertEquals(1, count(bob, Material.DIAMOND_SWORD));
        // Bob pays 5000 − 1500 = 3500, and Alice gets the full 1500 starting from nothing.
        assertEquals(3500, money(bob));
        assertEquals(1500, money(alice));
        assertTrue(String.join("\n", alice.getMessages()).contains("Your listing sold"));
        // The menu refreshes after the sale, so the sold listing's slot is empty.
        assertNull(slot(bob, FIRST), "sold listing left the house");

        hold(alice, Material.GOLDEN_APPLE);
        type(alice, "/ah sell 200");
        // Alice is offline when her apple sells, so her payment must wait for her next join.
        server.quit(alice);
        type(bob, "/ah");
        bob.click(FIRST);
        bob.click(CONFIRM);
        server.tick(40);
        // server.join keeps the join messages, so the sale notice is still there to check.
        CraftPlayer back = server.join("Alice");
        // 1500 from the first sale plus 200 from the apple gives 1700.
        assertEquals(1700, money(back));
        assertTrue(String.join("\n", back.getMessages()).contains("Your listing sold: x1 Golden Apple"));
    }

    @Test
    void searchFindsOnlyMatchingListingsFromCommandAndSignPrompt() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        hold(alice, Material.DIAMOND_SWORD);
        type(alice, "/ah sell 100");

        // Matching goes by item name, so "sword" finds the diamond sword and "dirt" finds nothing.
        type(bob, "/ah search sword");
        assertEquals(Material.DIAMOND_SWORD, slot(bob, FIRST));
        type(bob, "/ah search dirt");
        assertNull(slot(bob, FIRST));

        bob.click(SEARCH);
        // The search button opens a sign prompt a tick later; typing on it reopens the house
        // filtered by that text.
        server.tick(2);
        bob.typeSign("diamond");
        server.tick(1);
        assertTrue(title(bob).contains("Auction House"));
        assertEquals(Material.DIAMOND_SWORD, slot(bob, FIRST));
    }

    @Test
    void sortButtonCyclesToCheapestAndPriciestFirst() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        hold(alice, Material.DIAMOND_SWORD);
        type(alice, "/ah sell 900");
        hold(alice, Material.DIAMOND);
        type(alice, "/ah sell 100");

        type(bob, "/ah");
        // Two clicks put the cheapest first (diamond 100 before sword 900); a third puts the
        // priciest first.
        bob.click(SORT);
        bob.click(SORT);
        assertEquals(Material.DIAMOND, slot(bob, FIRST));
        assertEquals(Material.DIAMOND_SWORD, slot(bob, FIRST + 1));
        bob.click(SORT);
        assertEquals(Material.DIAMOND_SWORD, slot(bob, FIRST));
    }

    @Test
    void sellerTakesBackActiveListingAndReclaimsExpiredOne() throws Exception {
        CraftPlayer alice = join("Alice");
        hold(alice, Material.DIAMOND_SWORD);
        type(alice, "/ah sell 100");
        // myitems lists only expired items, so it is empty while the listing is still active.
        type(alice, "/ah myitems");
        assertNull(slot(alice, FIRST), "nothing expired yet");
        // The my-listings button shows Alice's active listings; clicking one takes it back into
        // her inventory.
        alice.click(MY_LISTINGS);
        assertEquals(Material.DIAMOND_SWORD, slot(alice, FIRST));
        alice.click(FIRST);
        assertEquals(1, count(alice, Material.DIAMOND_SWORD));
        assertNull(slot(alice, FIRST));

        type(alice, "/ah sell 100");
        // The plug-in is disabled first so its data is saved to auctions.yml and the edit below is
        // not overwritten.
        server.disablePlugin(plugin);
        File data = new File(plugin.getDataFolder(), "data/auctions.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(data);
        String key = yaml.getConfigurationSection("active").getKeys(false).iterator().next();
        // The listing is backdated 169 hours, one hour past seven days, which the plug-in treats
        // as expired.
        yaml.set("active." + key + ".listedAt", System.currentTimeMillis() - 169L * 3600_000L);
        yaml.save(data);
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();
        alice.clearMessages();
        // 20 × 60 × 5 = 6000 ticks, five minutes at 20 ticks a second, gives the expiry check time
        // to run and notify Alice.
        server.tick(20 * 60 * 5);
        assertTrue(String.join("\n", alice.getMessages()).contains("Your listing expired"));

        type(alice, "/ah");
        assertNull(slot(alice, FIRST), "expired listing left the house");
        type(alice, "/ah myitems");
        assertEquals(Material.DIAMOND_SWORD, slot(alice, FIRST));
        // Clicking an expired item in myitems returns it to the seller.
        assertTrue(press(alice, FIRST).contains("Expired item reclaimed."));
        assertEquals(1, count(alice, Material.DIAMOND_SWORD));
        assertNull(slot(alice, FIRST));
    }

    @Test
    void managerRefusesBadPricesLimitsBlacklistOwnListingAndShortMoney() throws Exception {
        // Alice is an operator so she may run /ah reload below.
        CraftPlayer alice = joinOp("Alice");
        CraftPlayer bob = join("Bob");
        hold(alice, Material.DIAMOND_SWORD);
        assertTrue(type(alice, "/ah sell abc").contains("Invalid price"));
        assertTrue(type(alice, "/ah sell 0").contains("greater than 0"));
        // 60m is 60,000,000, above the 50,000,000 cap; none of these refusals take the sword.
        assertTrue(type(alice, "/ah sell 60m").contains("Price cannot exceed $50,000,000.00"));
        assertEquals(Material.DIAMOND_SWORD, alice.getInventory().getItemInMainHand().getType());

        Files.writeString(new File(plugin.getDataFolder(), "auction.yml").toPath(), "blacklisted-items: [BEDROCK]\n");
        // After the reload, BEDROCK is blacklisted and at most two listings may be active.
        type(alice, "/ah reload");
        hold(alice, Material.BEDROCK);
        assertTrue(type(alice, "/ah sell 10").contains("blacklisted"));

        hold(alice, Material.DIAMOND);
        type(alice, "/ah sell 10");
        hold(alice, Material.EMERALD);
        type(alice, "/ah sell 10");
        hold(alice, Material.GOLD_INGOT);
        // Diamond and emerald fill the two slots, so the third listing is refused.
        assertTrue(type(alice, "/ah sell 10").contains("max active listings (2/2)"));

        type(alice, "/ah");
        // The first listing is Alice's own, so she cannot buy it.
        alice.click(FIRST);
        alice.click(CONFIRM);
        assertTrue(String.join("\n", alice.getMessages()).contains("cannot buy your own listing"));

        setMoney(bob, 5);
        type(bob, "/ah");
        bob.click(FIRST);
        // Bob has 5 and the price is 10, so the purchase fails, his balance stays and the listing
        // remains.
        assertTrue(press(bob, CONFIRM).contains("do not have enough balance"));
        assertEquals(5, money(bob));
        assertTrue(slot(bob, FIRST) != null, "listing still there");
    }

    @Test
    void listingsSurviveRestart() {
        CraftPlayer alice = join("Alice");
        hold(alice, Material.DIAMOND_SWORD);
        type(alice, "/ah sell 250");
        // The listing must come back from disk after the restart; Alice stays online and gets the
        // 250.
        restart();
        CraftPlayer bob = join("Bob");
        setMoney(bob, 300);
        type(bob, "/ah");
        assertEquals(Material.DIAMOND_SWORD, slot(bob, FIRST));
        bob.click(FIRST);
        bob.click(CONFIRM);
        assertEquals(1, count(bob, Material.DIAMOND_SWORD));
        assertEquals(250, money(alice));
    }

    private void hold(CraftPlayer player, Material material) {
        player.getInventory().setItemInMainHand(new ItemStack(material));
    }

    private Material slot(CraftPlayer player, int slot) {
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        return item == null ? null : item.getType();
    }
}
