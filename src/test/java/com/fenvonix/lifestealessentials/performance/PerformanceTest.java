/*
 * Checks that a mob far from every player has its AI and awareness switched off after a second of
 * ticks, while a villager keeps its AI. It then checks the three ways the mob gets both back: a
 * player coming close, its chunk unloading, and the plugin being disabled.
 */
package com.fenvonix.lifestealessentials.performance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;

class PerformanceTest extends PluginTestBase {

    @Test
    void mobsFarFromPlayersLoseTheirAiUntilAPlayerComesNearTheChunkUnloadsOrThePluginStops() {
        CraftPlayer alice = join("Alice");
        CraftWorld world = (CraftWorld) alice.getWorld();
        // The zombie stands about 200 blocks out on both X and Z. Alice later moves to x=196, four
        // blocks from it.
        Mob zombie = (Mob) world.spawnEntity(new Location(world, 200, 64, 200), EntityType.ZOMBIE);
        LivingEntity villager = (LivingEntity) world.spawnEntity(new Location(world, 205, 64, 200), EntityType.VILLAGER);

        // Twenty ticks is the time the test allows the plugin's periodic distance check to run.
        server.tick(20);
        // Neither flag may stay on. A mob still aware without AI, or the reverse, fails the
        // assertion.
        assertFalse(zombie.hasAI() || zombie.isAware(), "suspended far from players");
        assertTrue(villager.hasAI(), "villagers are skipped");

        alice.move(new Location(world, 196, 64, 200));
        server.tick(20);
        assertTrue(zombie.hasAI() && zombie.isAware(), "restored when a player is near");

        alice.move(new Location(world, 0, 64, 0));
        server.tick(20);
        assertFalse(zombie.hasAI());
        // 200 >> 4 is 12, the index of the 16-block chunk that holds block 200 on each axis.
        world.unloadChunk(200 >> 4, 200 >> 4);
        assertTrue(zombie.hasAI() && zombie.isAware(), "restored on chunk unload");

        Mob skeleton = (Mob) world.spawnEntity(new Location(world, -300, 64, 0), EntityType.SKELETON);
        server.tick(20);
        assertFalse(skeleton.hasAI());
        // The skeleton is still suspended here, so disabling the plugin is the only thing that can
        // restore it.
        server.disablePlugin(plugin);
        assertTrue(skeleton.hasAI() && skeleton.isAware(), "restored on disable");
    }
}
