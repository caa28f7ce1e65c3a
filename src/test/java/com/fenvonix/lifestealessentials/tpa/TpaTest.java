/*
 * Tests player teleport requests. The sender confirms on a screen, the target accepts by command
 * and then on a screen, and a countdown moves the right player. send covers the sender's side and
 * returns what the sender was told. hasClick checks that a chat message carries a clickable part
 * running a given command. CANCEL and CONFIRM are the button slots on both kinds of screen.
 */
package com.fenvonix.lifestealessentials.tpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

class TpaTest extends PluginTestBase {

    /**
     * Slots 11 and 15 serve the Send screens and the TPA Request screen alike.
     */
    private static final int CANCEL = 11;
    private static final int CONFIRM = 15;

    /** Types the request command, checks the sender's confirm screen, presses a button; returns what the sender got. */
    private String send(CraftPlayer from, String command, String screen, int button) {
        type(from, command);
        assertTrue(title(from).contains(screen), title(from));
        return press(from, button);
    }

    private static boolean hasClick(CraftPlayer player, String command) {
        // A message counts only if some part of it has a click event whose value exactly equals
        // the command.
        return player.getMessageComponents().stream().anyMatch(message -> findPart(message,
                part -> part.clickEvent() != null && part.clickEvent().value().equals(command)) != null);
    }

    @Test
    void tpaConfirmPromptAcceptTeleportsAfterCountdown() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        alice.teleport(at(0, 70, 0));
        bob.teleport(at(200, 64, -50));

        assertTrue(send(alice, "/tpa Bob", "Send TPA", CONFIRM).contains("Request sent to Bob."));
        assertTrue(bob.getMessages().contains("Alice wants to teleport to you."));
        assertTrue(hasClick(bob, "/tpaccept") && hasClick(bob, "/tpdeny"));

        // /tpaccept opens a confirm screen instead of accepting. Its slot 13 item is named after
        // the requester.
        type(bob, "/tpaccept");
        assertTrue(title(bob).contains("TPA Request"));
        assertEquals("Alice", PlainTextComponentSerializer.plainText().serialize(
                bob.getOpenInventory().getTopInventory().getItem(13).getItemMeta().displayName()));
        bob.click(CONFIRM);
        // At tick 40 Alice is still at x 0. By tick 140 she stands at Bob's x 200, z -50, so /tpa
        // moves the sender to the target.
        server.tick(40);
        assertEquals(0, alice.getLocation().getBlockX());
        server.tick(100);
        assertEquals(200, alice.getLocation().getBlockX());
        assertEquals(-50, alice.getLocation().getBlockZ());
        assertTrue(alice.getMessages().contains("Teleported."));
    }

    @Test
    void tpahereBringsTargetAndMovingCancels() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        alice.teleport(at(0, 70, 0));
        bob.teleport(at(200, 64, -50));

        send(alice, "/tpahere Bob", "Send TPAHere", CONFIRM);
        assertTrue(bob.getMessages().contains("Alice wants you to teleport to them."));
        send(bob, "/tpaccept", "TPA Request", CONFIRM);
        server.tick(30);
        // /tpahere moves Bob instead. His step at tick 30 cancels it, and he stays at x 203.
        bob.move(at(203, 64, -50));
        server.tick(120);
        assertEquals(203, bob.getLocation().getBlockX());
        assertTrue(bob.getMessages().contains("Teleport cancelled due to movement."));

        restart();
        // After the restart the same request completes, and Bob lands at Alice's x 0.
        send(alice, "/tpahere Bob", "Send TPAHere", CONFIRM);
        send(bob, "/tpaccept", "TPA Request", CONFIRM);
        server.tick(120);
        assertEquals(0, bob.getLocation().getBlockX());
        assertTrue(alice.getMessages().contains("Bob accepted your TPAHere request."));
    }

    @Test
    void denyCancelAndCooldown() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        CraftPlayer carol = join("Carol");

        // Cancelling on the send screen creates no request, so Bob's accept finds nothing and
        // opens no screen.
        send(alice, "/tpa Bob", "Send TPA", CANCEL);
        assertFalse(title(alice).contains("Send TPA"));
        assertTrue(type(bob, "/tpaccept").contains("No pending teleport request to accept."));
        assertFalse(title(bob).contains("TPA Request"));

        send(alice, "/tpa Bob", "Send TPA", CONFIRM);
        // Alice's messages are cleared so the denial notice is checked on its own.
        alice.clearMessages();
        assertTrue(type(bob, "/tpdeny").contains("Teleport request denied."));
        assertTrue(alice.getMessages().contains("Teleport request denied."));
        assertTrue(type(bob, "/tpaccept").contains("No pending teleport request to accept."));

        // Right after the denial, a new request to Bob is refused as already sent, and one to
        // Carol is refused with a wait message. Carol receives nothing.
        assertTrue(send(alice, "/tpa Bob", "Send TPA", CONFIRM).contains("already sent Bob a teleport request"));
        assertTrue(send(alice, "/tpa Carol", "Send TPA", CONFIRM).contains("before sending another teleport request"));
        assertTrue(carol.getMessages().isEmpty());

        // Deny on the accept screen tells each player once.
        send(carol, "/tpa Bob", "Send TPA", CONFIRM);
        carol.clearMessages();
        // Cancel on the accept screen denies the request. Bob's reply and Carol's messages each
        // hold exactly one denial line.
        assertEquals("Teleport request denied.", send(bob, "/tpaccept", "TPA Request", CANCEL));
        assertEquals(List.of("Teleport request denied."), carol.getMessages());
    }
}
