/*
 * Tests /sethome, /home, /homes and /delhome. /home only teleports after a warmup, and the warmup
 * is cancelled by moving or by entering combat. A cooldown follows a successful teleport, and a
 * set home survives a restart and is gone after deletion.
 */
package com.fenvonix.lifestealessentials.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

class HomeTest extends PluginTestBase {

    /**
     * Only block coordinates are compared, so small offsets within a block and differences in
     * facing do not fail the check.
     */
    private static void assertAt(Location expected, CraftPlayer player) {
        assertEquals(expected.getBlockX(), player.getLocation().getBlockX());
        assertEquals(expected.getBlockY(), player.getLocation().getBlockY());
        assertEquals(expected.getBlockZ(), player.getLocation().getBlockZ());
    }

    @Test
    void homeTeleportsAfterWarmupThenCooldownRefusesAgain() {
        CraftPlayer alice = join("Alice");
        alice.teleport(at(100, 70, 100));
        assertTrue(type(alice, "/sethome").contains("Home set."));
        alice.teleport(at(0, 70, 0));

        assertTrue(type(alice, "/home").contains("Teleporting in a few seconds. Do not move."));
        // The first 60 ticks leave Alice in place and the next 60 move her home, so the warmup
        // ends after more than 60 and at most 120 ticks.
        server.tick(60);
        assertAt(at(0, 70, 0), alice);
        server.tick(60);
        assertAt(at(100, 70, 100), alice);
        assertTrue(alice.getMessages().contains("Teleported home."));

        // Straight after a teleport a second /home is refused by the cooldown.
        assertTrue(type(alice, "/home").contains("You are on cooldown for"));
    }

    @Test
    void movingOrCombatDuringWarmupCancels() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        alice.teleport(at(100, 70, 100));
        type(alice, "/sethome");
        alice.teleport(at(0, 70, 0));

        type(alice, "/home");
        server.tick(30);
        // Moving 3 blocks halfway through the warmup cancels it; the further 120 ticks then show
        // that no teleport happens later.
        alice.move(at(3, 70, 0));
        server.tick(120);
        assertAt(at(3, 70, 0), alice);
        assertTrue(alice.getMessages().contains("Home teleport cancelled because you moved."));

        alice.clearMessages();
        type(alice, "/home");
        alice.damage(1, bob);
        server.tick(120);
        assertAt(at(3, 70, 0), alice);
        assertTrue(alice.getMessages().contains("Home teleport cancelled: you are in combat."));
        assertTrue(type(alice, "/home").contains("in combat"));
    }

    @Test
    void delhomeAndHomesAndRestart() {
        CraftPlayer alice = join("Alice");
        assertTrue(type(alice, "/homes").contains("You have no homes set."));
        assertTrue(type(alice, "/delhome").contains("Home not found."));
        alice.teleport(at(100, 70, 100));
        type(alice, "/sethome");
        assertTrue(type(alice, "/homes").contains("Your home is set."));

        // The home set before the restart is still there afterward and still works as a teleport
        // target.
        restart();
        assertTrue(type(alice, "/homes").contains("Your home is set."));
        alice.teleport(at(0, 70, 0));
        type(alice, "/home");
        server.tick(120);
        assertAt(at(100, 70, 100), alice);

        assertTrue(type(alice, "/delhome").contains("Deleted home."));
        assertTrue(type(alice, "/homes").contains("You have no homes set."));
        restart();
        assertTrue(type(alice, "/home").contains("Home not found."));
    }
}
