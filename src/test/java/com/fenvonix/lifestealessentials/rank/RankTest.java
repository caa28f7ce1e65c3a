/*
 * Drives the rank module through chat commands and inventory clicks, and checks permissions,
 * messages and persistence. Setting a rank or prefix shows up in replies, the /ranks GUI, chat
 * formatting, and again after a restart. Kit GUI clicks claim or preview kits, with a cooldown
 * that is recorded per rank. That cooldown is checked by editing the saved claim time while the
 * plugin is disabled. Kit enchantments read from ranks.yml must also survive names written with
 * spaces and capitals.
 */
package com.fenvonix.lifestealessentials.rank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.PluginTestBase;
import com.fenvonix.lifestealessentials.currency.CurrencyType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RankTest extends PluginTestBase {

    @Test
    void operatorSetsRankAndPrefixThatShowInRanksAndChat() {
        CraftPlayer alice = joinOp("Alice");
        CraftPlayer bob = join("Bob");
        // Non-operators are refused for both commands before any argument is checked.
        assertTrue(type(bob, "/rank Alice vip").contains("You do not have permission."));
        assertTrue(type(bob, "/prefix Bob admin").contains("You do not have permission."));
        assertTrue(type(alice, "/rank Bob nonsense").contains("Unknown rank"));
        assertTrue(type(alice, "/rank Nobody vip").contains("Player not found."));

        assertTrue(type(alice, "/rank Bob vip").contains("Set rank of Bob to [VIP] VIP."));
        assertTrue(bob.getMessages().contains("Your rank is now [VIP] VIP."));
        assertTrue(type(alice, "/rank Bob").contains("Rank of Bob: [VIP] VIP"));
        type(bob, "/ranks");
        // Slot 4 of the /ranks GUI holds the item whose lore names the viewer's current rank.
        assertTrue(title(bob).contains("Rank Benefits") && lore(bob, 4).contains("Your rank: [VIP] VIP"), lore(bob, 4));

        assertTrue(type(alice, "/prefix Bob admin").contains("Set prefix of Bob to ADMIN."));
        alice.clearMessages();
        bob.chat("hello there");
        String line = alice.getMessages().get(alice.getMessages().size() - 1);
        // Only the last chat line Alice received is checked, so her messages are cleared first to
        // keep join and command output out of the way.
        assertTrue(line.startsWith("ADMIN Bob") && line.endsWith("hello there"), line);

        // restart() reloads the plugin, so the rank and prefix must come back from saved data.
        restart();
        assertTrue(type(alice, "/rank Bob").contains("[VIP] VIP"), "rank kept over a restart");
        assertTrue(type(alice, "/prefix Bob").contains("ADMIN"));
    }

    @Test
    void kitsGiveTheFirstJoinKitThenClaimByRankWithCooldown() throws Exception {
        CraftPlayer alice = joinOp("Alice");
        CraftPlayer bob = join("Bob");
        // The MEMBER kit is handed out on first join, so its cooldown is already running when the
        // GUI opens.
        assertTrue(count(bob, Material.IRON_CHESTPLATE) > 0 && count(bob, Material.COOKED_BEEF) > 0, "MEMBER kit on first join");

        type(bob, "/kits");
        assertTrue(title(bob).contains("Rank Kits"), title(bob));
        // Slot 10 is the MEMBER kit and slot 12 the VIP kit.
        assertTrue(lore(bob, 10).contains("Cooldown:"), lore(bob, 10));
        bob.clearMessages();
        // A right click claims a kit. The MEMBER kit was claimed seconds ago at join, so this
        // click is refused.
        bob.click(10, ClickType.RIGHT);
        assertTrue(bob.getMessages().contains("This kit is on cooldown."), bob.getMessages().toString());
        bob.click(12, ClickType.RIGHT);
        assertTrue(bob.getMessages().contains("You do not have access to this kit."));
        assertEquals(0, count(bob, Material.GOLDEN_APPLE));
        // A left click opens a preview of the kit instead of claiming it, so the title switches to
        // the VIP kit.
        bob.click(12, ClickType.LEFT);
        assertTrue(title(bob).contains("VIP"), "left click previews: " + title(bob));

        type(alice, "/rank Bob vip");
        type(bob, "/kits");
        bob.clearMessages();
        bob.click(12, ClickType.RIGHT);
        assertTrue(bob.getMessages().contains("Claimed VIP kit."), bob.getMessages().toString());
        assertTrue(count(bob, Material.GOLDEN_APPLE) > 0);
        // The VIP kit pays 250 coins. The unchanged balance after the second click shows that a
        // refused claim pays nothing.
        assertEquals(250.0, balance(bob, CurrencyType.COINS));
        bob.click(12, ClickType.RIGHT);
        assertTrue(bob.getMessages().contains("This kit is on cooldown."));
        assertEquals(250.0, balance(bob, CurrencyType.COINS));

        bob.closeInventory();
        // The data file is edited only after the plugin is disabled. The test relies on the module
        // saving on disable and reading the file again on load.
        server.disablePlugin(plugin);
        File file = new File(plugin.getDataFolder(), RankModule.DATA_FILE);
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        // 16L keeps the product a long. 16 × 24 × 60 × 60 × 1000 is 1,382,400,000 ms, which is
        // sixteen days, so the VIP cooldown must be shorter than that.
        long sixteenDaysAgo = System.currentTimeMillis() - 16L * 24 * 60 * 60 * 1000;
        // Only the VIP claim time is moved back. The MEMBER entry keeps its recent time, which the
        // last assertion checks.
        data.set("players." + bob.getUniqueId() + ".kit-claims.VIP", sixteenDaysAgo);
        data.save(file);
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();
        type(bob, "/kits");
        bob.clearMessages();
        bob.click(12, ClickType.RIGHT);
        assertTrue(bob.getMessages().contains("Claimed VIP kit."), "claimable after the cooldown: " + bob.getMessages());
        bob.click(10, ClickType.RIGHT);
        assertTrue(bob.getMessages().contains("This kit is on cooldown."), "MEMBER cooldown kept");
    }

    @Test
    void bedrockPlayerClaimsAKitWithASneakingLeftClick() {
        CraftPlayer alice = joinOp("Alice");
        // This UUID, with its high 64 bits all zero, is what the test uses to make the plugin
        // treat Bee as a Bedrock player.
        CraftPlayer bee = server.join("Bee", new UUID(0L, 1L));
        type(alice, "/rank Bee vip");
        type(bee, "/kits");
        bee.clearMessages();
        // Sneaking turns the left click into a claim rather than the preview a left click gives in
        // the earlier test.
        bee.sneak(true);
        bee.click(12, ClickType.LEFT);
        assertTrue(bee.getMessages().contains("Claimed VIP kit."), bee.getMessages() + " in " + title(bee));
        assertTrue(count(bee, Material.GOLDEN_APPLE) > 0);
    }

    @Test
    void configuredKitItemKeepsItsMultiWordEnchantments() throws Exception {
        // ranks.yml is written before the restart so the module reads it when it loads. "Depth
        // Strider" checks that a name with a space and capitals still resolves to the enchantment.
        Files.writeString(plugin.getDataFolder().toPath().resolve("ranks.yml"), """
                ranks:
                  vip:
                    kit-items:
                      - material: DIAMOND_BOOTS
                        enchants:
                          feather_falling: 4
                          Depth Strider: 3
                """);
        restart();
        CraftPlayer alice = joinOp("Alice");
        CraftPlayer bob = join("Bob");
        type(alice, "/rank Bob vip");
        type(bob, "/kits");
        bob.click(12, ClickType.RIGHT);
        ItemStack boots = Arrays.stream(bob.getInventory().getContents())
                .filter(item -> item != null && item.getType() == Material.DIAMOND_BOOTS).findFirst().orElseThrow();
        assertEquals(4, boots.getEnchantmentLevel(Enchantment.FEATHER_FALLING));
        assertEquals(3, boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER));
    }
}
