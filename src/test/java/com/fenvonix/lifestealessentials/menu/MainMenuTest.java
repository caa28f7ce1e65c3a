/*
 * Opens the /menu hub over and over and clicks each hub slot, checking that the command behind it
 * ran and was known and did not fail. A slot passes if the hub closed and either a message came
 * back or another inventory was opened. Two further clicks check that slot 22 opens the rewards
 * menu and slot 49 just closes the hub.
 */
package com.fenvonix.lifestealessentials.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

class MainMenuTest extends PluginTestBase {

    @Test
    void everyHubSlotRunsACommandThatReachesItsHandler() {
        CraftPlayer alice = join("Alice");
        join("Bob");
        // The hub slots that hold a button; each is clicked with the hub freshly opened, and a
        // tick lets any deferred command run.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 20, 21, 22, 23, 29, 30, 31, 32, 33, 40};
        for (int slot : slots) {
            type(alice, "/menu");
            assertTrue(title(alice).contains("Lifesteal Hub"), title(alice));
            alice.clearMessages();
            alice.click(slot);
            server.tick(1);
            String said = String.join("\n", alice.getMessages());
            assertFalse(said.contains(CraftServer.UNKNOWN_COMMAND) || said.contains("internal error"), slot + ": " + said);
            // "Crafting" is the title reported when no other inventory is open, so a slot that
            // only closes the hub without saying anything counts as doing nothing.
            assertTrue(!title(alice).contains("Lifesteal Hub") && (!said.isEmpty() || !title(alice).equals("Crafting")),
                    "slot " + slot + " did nothing");
            alice.closeInventory();
        }

        type(alice, "/menu");
        alice.click(22);
        server.tick(1);
        assertTrue(title(alice).contains("Rewards Center"), title(alice));

        type(alice, "/menu");
        // Slot 49 closes the hub without opening anything else.
        alice.click(49);
        assertEquals("Crafting", title(alice));
    }
}
