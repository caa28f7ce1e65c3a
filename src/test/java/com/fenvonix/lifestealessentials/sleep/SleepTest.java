/*
 * Puts one of two players in a bed at night and checks the result. The world jumps to the next
 * morning, the storm clears, the sleeper wakes, and the other player is told. A second sleep in
 * the same day is ignored, and the next day's night is skipped again.
 */
package com.fenvonix.lifestealessentials.sleep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

class SleepTest extends PluginTestBase {

    @Test
    void onePlayerInBedSkipsTheNightOncePerDay() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        World world = alice.getWorld();
        Block bed = world.getBlockAt(2, 64, 2);
        bed.setType(Material.RED_BED);

        // Full time 13000 is night in a day of 24000 ticks.
        world.setFullTime(13000);
        world.setStorm(true);
        assertTrue(alice.sleep(bed));
        server.tick(1);
        // 24000 is the start of the next day.
        assertEquals(24000, world.getFullTime(), "skipped to the next morning");
        assertFalse(world.hasStorm());
        assertFalse(alice.isSleeping());
        assertTrue(bob.getMessages().contains("Alice is sleeping. Skipping night..."), bob.getMessages().toString());

        world.setFullTime(13000);
        bob.clearMessages();
        bob.sleep(bed);
        server.tick(1);
        // Without a skip, one tick only advances the time from 13000 to 13001.
        assertEquals(13001, world.getFullTime(), "no second skip in the same day");
        assertTrue(bob.getMessages().isEmpty());

        bob.wakeup(false);
        // 38000 is night on the second day. Skipping moves the time to 48000, the following
        // morning.
        world.setFullTime(24000 + 14000);
        bob.sleep(bed);
        server.tick(1);
        assertEquals(48000, world.getFullTime(), "the next day's night is skipped again");
    }
}
