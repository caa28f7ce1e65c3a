/*
 * Works the rewards center GUI: daily rewards by day, daily streak rewards and kill streak
 * milestones, each paying money and items once. The click helper opens /reward, picks a section
 * and presses a slot. Section 11 is the daily rewards, where slot n is day n + 1. A day boundary
 * is simulated by disabling the plugin, moving the stored claim and login times back one day in
 * player-rewards.yml, and loading it again.
 */
package com.fenvonix.lifestealessentials.dailyrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.LifestealEssentialsPlugin;
import com.fenvonix.lifestealessentials.PluginTestBase;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class DailyRewardsTest extends PluginTestBase {

    /** Opens /reward, a section of the rewards center, then clicks a slot there; returns what was said. */
    private String click(CraftPlayer player, int section, int slot) {
        type(player, "/reward");
        player.click(section);
        return press(player, slot);
    }

    @Test
    void dailyRewardsAreClaimedInOrderOncePerDay() throws Exception {
        CraftPlayer bob = join("Bob");
        type(bob, "/reward");
        assertTrue(title(bob).contains("Rewards Center"));
        double start = money(bob);
        // Day 2 before day 1 is refused.
        assertTrue(click(bob, 11, 1).contains("That daily reward is not available right now."), "day 2 before day 1");
        assertTrue(click(bob, 11, 0).contains("Daily reward claimed."));
        // Day 1 pays 500 money through its command, plus 8 iron ingots.
        assertEquals(start + 500, money(bob), "its command ran");
        assertEquals(8, count(bob, Material.IRON_INGOT));
        // A second claim on the same day is refused and pays nothing.
        assertTrue(click(bob, 11, 1).contains("You already claimed your daily reward today."));
        assertEquals(start + 500, money(bob));

        bob.closeInventory();
        server.disablePlugin(plugin);
        File file = new File(plugin.getDataFolder(), "player-rewards.yml");
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        String base = "players." + bob.getUniqueId();
        // The last claim moves 24 hours back, the last login day moves to yesterday, and the
        // streak is set to 2, so after loading today counts as the next day in a row.
        data.set(base + ".lastClaimedTime", System.currentTimeMillis() - 24L * 60 * 60 * 1000);
        data.set(base + ".lastLoginDay", LocalDate.now().toEpochDay() - 1);
        data.set(base + ".loginStreakDays", 2);
        data.save(file);
        plugin = (LifestealEssentialsPlugin) server.loadPlugin();

        // With a full inventory the day's item lands at the player's feet.
        for (int slot = 0; slot < 36; slot++) {
            bob.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
        }
        assertTrue(click(bob, 11, 1).contains("Daily reward claimed."), "day 2 on the next day");
        // Day 2 adds 1000: start + 500 + 1000.
        assertEquals(start + 1500, money(bob));
        assertEquals(List.of(new ItemStack(Material.GOLD_INGOT, 8)), ((CraftWorld) bob.getWorld())
                .getEntitiesByClass(Item.class).stream().map(Item::getItemStack).toList());
        bob.getInventory().clear();
        // Day 3 on the same day is refused.
        assertTrue(click(bob, 11, 2).contains("already claimed"));

        type(bob, "/reward");
        bob.click(11);
        // Slot 52 moves to the daily streak view, where slot 1 is a tier not yet reached and slot
        // 0 is the one reached.
        bob.click(52);
        bob.clearMessages();
        bob.click(1);
        assertTrue(bob.getMessages().contains("You have not reached that daily streak yet."), bob.getMessages().toString());
        bob.click(0);
        assertTrue(bob.getMessages().contains("Daily streak reward claimed."), "third day in a row");
        // The streak reward adds 1000 and one gold ingot, so money is start + 2500.
        assertEquals(start + 2500, money(bob));
        assertEquals(1, count(bob, Material.GOLD_INGOT));
        bob.click(0);
        assertTrue(bob.getMessages().contains("You already claimed this daily streak reward."));
        assertEquals(start + 2500, money(bob));
    }

    @Test
    void killStreakMilestonesPayWhenReached() {
        CraftPlayer bob = join("Bob");
        CraftPlayer carol = join("Carol");
        assertTrue(click(bob, 13, 0).contains("You have not reached that kill streak yet."));
        bob.closeInventory();
        // Carol is moved next to Bob before each lethal hit, because she respawns elsewhere after
        // every death. The loop gives Bob three kills.
        for (int i = 0; i < 3; i++) {
            carol.teleport(new Location(bob.getWorld(), 500, 64, 500));
            bob.teleport(new Location(bob.getWorld(), 501, 64, 500));
            carol.damage(1000, bob);
        }
        double start = money(bob);
        assertTrue(click(bob, 13, 0).contains("Kill streak reward claimed."));
        // The first milestone pays 750 and one iron ingot; the second is still out of reach.
        assertEquals(start + 750, money(bob));
        assertEquals(1, count(bob, Material.IRON_INGOT));
        assertTrue(click(bob, 13, 0).contains("You already claimed this kill streak reward"));
        assertTrue(click(bob, 13, 1).contains("You have not reached that kill streak yet."));
    }
}
