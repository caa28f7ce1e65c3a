package com.fenvonix.lifestealessentials.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

class SettingsTest extends PluginTestBase {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final int TPA = 10;
    private static final int SCOREBOARD = 15;
    private static final int DEATH_MESSAGES = 17;

    private void toggle(CraftPlayer player, int slot) {
        type(player, "/settings");
        assertTrue(PLAIN.serialize(player.getOpenInventory().title()).endsWith("Settings"));
        player.click(slot);
    }

    private static String status(CraftPlayer player, int slot) {
        List<Component> lore = player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().lore();
        return lore.stream().map(PLAIN::serialize).filter(line -> line.startsWith("| Status")).findFirst().orElse("");
    }

    /** Bob asks to teleport to Alice through the confirm GUI; returns what Bob was told. */
    private String requestTpa(CraftPlayer bob) {
        type(bob, "/tpa Alice");
        bob.clearMessages();
        bob.click(15);
        return String.join("\n", bob.getMessages());
    }

    @Test
    void turningOffTpaRequestsRefusesTpaToThatPlayer() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        CraftPlayer carol = join("Carol");

        toggle(alice, TPA);
        assertEquals("| Status: Disabled", status(alice, TPA));

        assertEquals("Alice has disabled this request type.", requestTpa(bob));
        type(carol, "/tpa Bob");
        carol.clearMessages();
        carol.click(15);
        assertFalse(String.join("\n", carol.getMessages()).contains("disabled"));

        restart();
        assertEquals("Alice has disabled this request type.", requestTpa(bob));
        toggle(alice, TPA);
        assertEquals("| Status: Enabled", status(alice, TPA));
    }

    @Test
    void turningOffTheScoreboardRemovesTheSidebar() {
        CraftPlayer alice = join("Alice");
        server.tick(20);
        assertNotNull(alice.getScoreboard().getObjective("aiols"));

        toggle(alice, SCOREBOARD);
        server.tick(20);
        assertNull(alice.getScoreboard().getObjective("aiols"));
    }

    @Test
    void turningOffDeathMessagesHidesThemForThatPlayerOnly() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        CraftPlayer carol = join("Carol");
        toggle(alice, DEATH_MESSAGES);
        alice.clearMessages();
        bob.clearMessages();

        carol.damage(1000, bob);

        assertTrue(bob.getMessages().contains("☠ Carol was slain by Bob"), bob.getMessages().toString());
        assertFalse(alice.getMessages().stream().anyMatch(line -> line.contains("was slain")), alice.getMessages().toString());
    }
}
