/*
 * Runs the AFK area feature end to end. It writes afk.yml for 3 shards every 5 seconds and a
 * 1-second idle threshold outside areas, then restarts so the file is read. An operator marks a
 * cuboid with pos1 and pos2 and creates it. The test then checks the boss bar countdown, the
 * payout and the titles shown on reward, on idling outside and on leaving. The reward shows up
 * only after a real sleep, even though few ticks pass, so the interval follows the clock, not tick
 * counts.
 */
package com.fenvonix.lifestealessentials.afk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;
import com.fenvonix.lifestealessentials.currency.CurrencyType;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

class AfkAreaTest extends PluginTestBase {

    /**
     * The first boss bar that lists the player, or null; null later proves the bar was removed.
     */
    private BossBar barOf(CraftPlayer player) {
        return server.getBossBars().stream().filter(bar -> bar.getPlayers().contains(player)).findFirst().orElse(null);
    }

    @Test
    void standingInAnAreaPaysShardsEachIntervalAndLeavingOrIdlingShowsTitles() throws Exception {
        Files.writeString(new File(plugin.getDataFolder(), "afk.yml").toPath(),
                "reward:\n  shards: 3\n  interval-seconds: 5\noutside-afk:\n  threshold-seconds: 1\n");
        restart();
        CraftPlayer alice = joinOp("Alice");
        CraftPlayer bob = join("Bob");
        World world = alice.getWorld();
        assertTrue(type(bob, "/afkarea pos1").contains("do not have permission"));
        // Creating an area before both corners are set is refused.
        assertTrue(type(alice, "/afkarea create zone").contains("Set both pos1 and pos2 first"));
        // Corners (10,64,10) and (14,66,14) bound the area; (12.5,65,12.5) below lies inside it.
        alice.move(new Location(world, 10, 64, 10));
        type(alice, "/afkarea pos1");
        alice.move(new Location(world, 14, 66, 14));
        type(alice, "/afkarea pos2");
        assertTrue(type(alice, "/afkarea create Zone").contains("AFK area Zone created."));

        alice.move(new Location(world, 12.5, 65, 12.5));
        server.tick(20);
        BossBar bar = barOf(alice);
        // The bar counts down from the 5-second interval, and nothing is paid yet.
        assertTrue(bar != null && bar.getTitle().contains("00:05"), bar == null ? "no bar" : bar.getTitle());
        assertEquals(0.0, balance(alice, CurrencyType.SHARDS));

        // 5100 ms is just over the 5-second interval.
        Thread.sleep(5100);
        server.tick(20);
        assertEquals(3.0, balance(alice, CurrencyType.SHARDS));
        assertTrue(alice.getTitles().contains("YOU GOT 3"), alice.getTitles().toString());
        // Bob has stood still outside the area all along.
        assertTrue(bob.getTitles().contains("AFK DETECTED"), bob.getTitles().toString());
        // Forty more ticks with no real time passing must not pay a second reward.
        server.tick(40);
        assertEquals(3.0, balance(alice, CurrencyType.SHARDS), "one reward per interval");

        // (30,64,30) lies outside the cuboid, which removes Alice's bar.
        alice.move(new Location(world, 30, 64, 30));
        server.tick(20);
        assertTrue(alice.getTitles().contains("LEFT AFK ZONE"), alice.getTitles().toString());
        assertEquals(null, barOf(alice));
    }
}
