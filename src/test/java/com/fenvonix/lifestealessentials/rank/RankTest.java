package com.fenvonix.lifestealessentials.rank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.PluginTestBase;
import com.fenvonix.lifestealessentials.currency.CurrencyModule;
import com.fenvonix.lifestealessentials.currency.CurrencyType;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RankTest extends PluginTestBase {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private static String lore(CraftPlayer player, int slot) {
        List<Component> lines = player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().lore();
        return lines.stream().map(PLAIN::serialize).collect(Collectors.joining("\n"));
    }

    private static boolean has(CraftPlayer player, Material type) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == type) {
                return true;
            }
        }
        return false;
    }

    private double coins(CraftPlayer player) {
        return module(CurrencyModule.class).getCurrencyManager().get(player.getUniqueId(), CurrencyType.COINS);
    }

    @Test
    void operatorSetsRankAndPrefixThatShowInRanksAndChat() {
        CraftPlayer alice = joinOp("Alice");
        CraftPlayer bob = join("Bob");
        assertTrue(type(bob, "/rank Alice vip").contains("You do not have permission."));
        assertTrue(type(bob, "/prefix Bob admin").contains("You do not have permission."));
        assertTrue(type(alice, "/rank Bob nonsense").contains("Unknown rank"));
        assertTrue(type(alice, "/rank Nobody vip").contains("Player not found."));

        assertTrue(type(alice, "/rank Bob vip").contains("Set rank of Bob to [VIP] VIP."));
        assertTrue(bob.getMessages().contains("Your rank is now [VIP] VIP."));
        assertTrue(type(alice, "/rank Bob").contains("Rank of Bob: [VIP] VIP"));
        type(bob, "/ranks");
        assertTrue(title(bob).contains("Rank Benefits") && lore(bob, 4).contains("Your rank: [VIP] VIP"), lore(bob, 4));

        assertTrue(type(alice, "/prefix Bob admin").contains("Set prefix of Bob to ADMIN."));
        alice.clearMessages();
        bob.chat("hello there");
        String line = alice.getMessages().get(alice.getMessages().size() - 1);
        assertTrue(line.startsWith("ADMIN Bob") && line.endsWith("hello there"), line);

        restart();
        assertTrue(type(alice, "/rank Bob").contains("[VIP] VIP"), "rank kept over a restart");
        assertTrue(type(alice, "/prefix Bob").contains("ADMIN"));
    }

    @Test
    void kitsGiveTheFirstJoinKitThenClaimByRankWithCooldown() throws Exception {
        CraftPlayer alice = joinOp("Alice");
        CraftPlayer bob = join("Bob");
        assertTrue(has(bob, Material.IRON_CHESTPLATE) && has(bob, Material.COOKED_BEEF), "MEMBER kit on first join");

        type(bob, "/kits");
        assertTrue(title(bob).contains("Rank Kits"), title(bob));
        assertTrue(lore(bob, 10).contains("Cooldown:"), lore(bob, 10));
        bob.clearMessages();
        bob.click(10, ClickType.RIGHT);
        assertTrue(bob.getMessages().contains("This kit is on cooldown."), bob.getMessages().toString());
        bob.click(12, ClickType.RIGHT);
        assertTrue(bob.getMessages().contains("You do not have access to this kit."));
        assertFalse(has(bob, Material.GOLDEN_APPLE));
        bob.click(12, ClickType.LEFT);
        assertTrue(title(bob).contains("VIP"), "left click previews: " + title(bob));

        type(alice, "/rank Bob vip");
        type(bob, "/kits");
        bob.clearMessages();
        bob.click(12, ClickType.RIGHT);
        assertTrue(bob.getMessages().contains("Claimed VIP kit."), bob.getMessages().toString());
        assertTrue(has(bob, Material.GOLDEN_APPLE));
        assertEquals(250.0, coins(bob));
        bob.click(12, ClickType.RIGHT);
        assertTrue(bob.getMessages().contains("This kit is on cooldown."));
        assertEquals(250.0, coins(bob));

        bob.closeInventory();
        server.disablePlugin(plugin);
        File file = new File(plugin.getDataFolder(), RankModule.DATA_FILE);
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        long sixteenDaysAgo = System.currentTimeMillis() - 16L * 24 * 60 * 60 * 1000;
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
}
