/*
 * Drives chat through the plugin on a test server and checks what other players receive. In each
 * test players join through the shared base, one of them chats, and the test reads the receiver's
 * message components or the plain message list. lastLine reads the newest component a viewer got,
 * so tests clear a viewer's history before the chat they check. findPart locates the part of a
 * line that carries a hover or click event. Preview commands are run by chatting the click event's
 * command string.
 */
package com.fenvonix.lifestealessentials.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ChatTest extends PluginTestBase {
    /**
     * Flattens components to text so assertions can match wording without colours or events.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    /**
     * Exact notice the sender gets for each blocked message; the protection test expects it once
     * per rejected line.
     */
    private static final String SPAM = "CHAT PROTECTION | You are not allowed to Spam in chat";

    /**
     * Takes the element at size - 1, so it throws IndexOutOfBoundsException if the viewer has
     * received nothing since the last clear.
     */
    private static Component lastLine(CraftPlayer viewer) {
        List<Component> lines = viewer.getMessageComponents();
        return lines.get(lines.size() - 1);
    }

    @Test
    void messagesShowTheSenderWithAProfileHover() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        // Cleared after both joins, so Bob's list holds only what Alice's chat produces.
        bob.clearMessages();

        alice.chat("hello there");

        assertTrue(PLAIN.serialize(lastLine(bob)).endsWith("Alice: hello there"), PLAIN.serialize(lastLine(bob)));
        // The name part is the first part with any hover event; its value is cast to Component
        // because a show-text hover carries a component.
        Component name = findPart(lastLine(bob), c -> c.hoverEvent() != null);
        assertNotNull(name);
        assertTrue(PLAIN.serialize((Component) name.hoverEvent().value()).startsWith("Alice's Profile"));
    }

    @Test
    void itemTagBecomesAPreviewThatOpensOnClick() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        // The [item] tag becomes the held item's name and amount, so one diamond sword reads
        // "[Diamond Sword x1]".
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD, 1));
        bob.clearMessages();

        alice.chat("look [item]");

        assertTrue(PLAIN.serialize(lastLine(bob)).endsWith("Alice: look [Diamond Sword x1]"));
        Component preview = findPart(lastLine(bob), c -> c.clickEvent() != null);
        assertEquals(ClickEvent.Action.RUN_COMMAND, preview.clickEvent().action());
        assertEquals(HoverEvent.Action.SHOW_TEXT, preview.hoverEvent().action());

        // Chatting the click event's value makes Bob run the preview command, which opens an
        // inventory titled after the sender.
        bob.chat(preview.clickEvent().value());
        assertEquals("Alice Item", title(bob));
        ItemStack shown = bob.getOpenInventory().getTopInventory().getItem(13);
        assertEquals(Material.DIAMOND_SWORD, shown.getType());
        // Clicking the shown item must leave the same stack in slot 13 and an empty cursor, so
        // nothing can be taken from a preview.
        bob.click(13);
        assertEquals(shown, bob.getOpenInventory().getTopInventory().getItem(13));
        assertEquals(null, bob.getOpenInventory().getCursor());

        // Player slot 9 is the first main-storage slot. In the preview it appears at top slot 0,
        // and hotbar slot 0 (the sword in the main hand) appears at 36, which leaves 27 to 35 as
        // the gap row.
        alice.getInventory().setItem(9, new ItemStack(Material.DIRT, 5));
        alice.chat("all of it [inv]");
        bob.chat(findPart(lastLine(bob), c -> c.clickEvent() != null).clickEvent().value());
        assertEquals("Alice Inventory", title(bob));
        assertEquals(Material.DIRT, bob.getOpenInventory().getTopInventory().getItem(0).getType(), "storage in the top rows");
        assertEquals(Material.DIAMOND_SWORD, bob.getOpenInventory().getTopInventory().getItem(36).getType(), "hotbar below the gap");

        // A preview id that is not known produces the expiry message rather than an error.
        assertEquals("This preview has expired.", type(bob, "/aiols_preview nothing"));
    }

    @Test
    void mentionPingsTheNamedPlayer() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        CraftPlayer carol = join("Carol");
        bob.clearMessages();

        alice.chat("hi @Bob");
        // One tick passes before the action bar and the sound are checked.
        server.tick(1);

        assertTrue(PLAIN.serialize(lastLine(bob)).endsWith("Alice: hi @Bob"));
        assertEquals(List.of("Alice pinged you"), bob.getActionBars());
        assertTrue(bob.getSounds().contains("BLOCK_NOTE_BLOCK_PLING"));
        // Carol is not named in the message, so she gets no ping.
        assertEquals(List.of(), carol.getActionBars());
    }

    @Test
    void chatProtectionBlocksRepeatsAndSpamButNotBypassers() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        CraftPlayer admin = joinOp("Admin");

        // This first line is remembered. The next three are each blocked: a repeat that differs
        // only in case and spacing, a long run of one letter, and a repeated pair. That yields
        // three SPAM notices.
        alice.chat("selling diamonds");
        bob.clearMessages();
        alice.clearMessages();
        alice.chat("Selling   diamonds");
        alice.chat("hellooooooo");
        alice.chat("abababababab");
        server.tick(1);

        assertEquals(List.of(), bob.getMessages());
        assertEquals(List.of(SPAM, SPAM, SPAM), alice.getMessages());

        // An op bypasses protection, so two identical "ok" lines both reach Bob.
        admin.chat("ok");
        admin.chat("ok");
        assertEquals(2, bob.getMessages().size());
    }
}
