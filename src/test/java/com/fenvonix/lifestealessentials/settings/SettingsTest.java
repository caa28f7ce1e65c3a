/*
 * Flips per-player switches by clicking slots in the /settings GUI and checks their effects. Tpa
 * requests can be refused while tpahere ones still go through, and the choice survives a restart.
 * The sidebar objective can be removed. Death broadcasts can be hidden from one player only. Slot
 * numbers refer to whichever GUI is open at the time.
 */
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
    /**
     * CONFIRM and SCOREBOARD share the value 15 because they refer to different GUIs. CONFIRM is a
     * slot in the request confirmation GUI, and SCOREBOARD is a slot in the settings GUI.
     */
    private static final int CONFIRM = 15;
    private static final int TPA = 10;
    private static final int SCOREBOARD = 15;
    private static final int DEATH_MESSAGES = 17;

    /**
     * The settings GUI is opened again on every call, so toggle works even after an earlier click
     * closed or changed the view.
     */
    private void toggle(CraftPlayer player, int slot) {
        type(player, "/settings");
        assertTrue(title(player).endsWith("Settings"));
        player.click(slot);
    }

    /**
     * Finds the lore line starting "| Status" on the given slot of the open top inventory. If
     * there is none, it returns an empty string.
     */
    private static String status(CraftPlayer player, int slot) {
        List<Component> lore = player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().lore();
        return lore.stream().map(PLAIN::serialize).filter(line -> line.startsWith("| Status")).findFirst().orElse("");
    }

    /** Sends a tpa or tpahere request through the confirm GUI; returns what the sender was told. */
    private String request(CraftPlayer from, String command) {
        type(from, command);
        return press(from, CONFIRM);
    }

    @Test
    void turningOffTpaRequestsRefusesTpaToThatPlayer() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        CraftPlayer carol = join("Carol");

        toggle(alice, TPA);
        assertEquals("| Status: Disabled", status(alice, TPA));

        assertEquals("Alice has disabled this request type.", request(bob, "/tpa Alice"));
        // Bob still accepts requests, so Carol's tpa to him must not mention a disabled type.
        assertFalse(request(carol, "/tpa Bob").contains("disabled"));

        restart();
        // The refusal still holds after restart(), so the switch is saved and loaded again.
        assertEquals("Alice has disabled this request type.", request(bob, "/tpa Alice"));
        // Only tpa requests were turned off.
        assertTrue(request(bob, "/tpahere Alice").contains("Request sent to Alice."));
        toggle(alice, TPA);
        assertEquals("| Status: Enabled", status(alice, TPA));
    }

    @Test
    void turningOffTheScoreboardRemovesTheSidebar() {
        CraftPlayer alice = join("Alice");
        server.tick(20);
        // "aiols" is the sidebar objective the plugin registers on the player's scoreboard.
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

        // 1000 damage from Bob kills Carol, so a death message is broadcast.
        carol.damage(1000, bob);

        assertTrue(bob.getMessages().contains("☠ Carol was slain by Bob"), bob.getMessages().toString());
        assertFalse(alice.getMessages().stream().anyMatch(line -> line.contains("was slain")), alice.getMessages().toString());
    }
}
