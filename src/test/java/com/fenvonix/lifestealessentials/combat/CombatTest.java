/*
 * Checks combat tagging: a player-on-player hit tags both players, escape commands are refused
 * while the tag lasts, and quitting while tagged kills the player. The first test shortens the tag
 * through config.yml and restarts the plugin, then waits past the tag in real time before ticking
 * so that the expiry check runs.
 */
package com.fenvonix.lifestealessentials.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.bukkit.Statistic;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

class CombatTest extends PluginTestBase {
    /**
     * Reply every blocked command must produce word for word.
     */
    private static final String BLOCKED = "You cannot use this command while in combat!";

    @Test
    void aPvpHitTagsBothAndBlocksEscapeCommandsUntilTheTagExpires() throws Exception {
        Path config = plugin.getDataFolder().toPath().resolve("config.yml");
        // Appends a combat section setting tag-duration to 1. The restart reloads config.yml so
        // the short tag takes effect.
        Files.writeString(config, "\ncombat:\n  tag-duration: 1\n", StandardOpenOption.APPEND);
        restart();
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");

        // Bob hits Alice, and both of them are tagged.
        alice.damage(1, bob);

        assertTrue(alice.getMessages().contains("⚔ You are now in combat! Do not log out."));
        assertTrue(bob.getMessages().contains("⚔ You are now in combat! Do not log out."));
        for (String command : new String[] {"/spawn", "/home", "/tpa Bob", "/ah", "/vault"}) {
            assertEquals(BLOCKED, type(alice, command), command);
        }
        assertEquals(BLOCKED, type(bob, "/spawn"));
        // /bal is not on the blocked list, so it works during combat.
        assertFalse(type(alice, "/bal").contains(BLOCKED));

        // The wait is real time, 1100 ms, slightly past the shortened tag. The ticks then let the
        // expiry check run and send its notice.
        Thread.sleep(1100);
        alice.clearMessages();
        server.tick(20);
        assertTrue(alice.getMessages().contains("🛡 You are no longer in combat."), alice.getMessages().toString());
        assertFalse(type(alice, "/spawn").contains(BLOCKED));
    }

    @Test
    void quittingWhileTaggedKillsThePlayer() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        CraftPlayer carol = join("Carol");

        // Carol was never hit, so quitting does not kill her.
        server.quit(carol);
        assertEquals(0, carol.getStatistic(Statistic.DEATHS));

        alice.damage(1, bob);
        bob.clearMessages();
        // Alice quits while tagged: her death count rises to 1 and Bob is told she was slain.
        server.quit(alice);

        assertEquals(1, alice.getStatistic(Statistic.DEATHS));
        assertTrue(bob.getMessages().contains("☠ Alice logged out while in combat and was slain!"), bob.getMessages().toString());
    }
}
