/*
 * Tests bounties: placing them, pooling them, the bounty menu, claiming on a kill, refusals and
 * persistence. Placing a bounty takes the money from the placer at once. Bounties from several
 * players add up on one target, and whoever kills the target gets the whole pool, which then
 * clears.
 */
package com.fenvonix.lifestealessentials.bounty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class BountyTest extends PluginTestBase {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    @Test
    void contributionsPoolOnTheTargetAndTheKillerTakesAll() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        CraftPlayer carl = join("Carl");
        CraftPlayer dave = join("Dave");
        setMoney(alice, 1_000);
        setMoney(dave, 1_000);

        // Alice pays 1000 − 500 = 500 at once, and Bob is told who placed it.
        assertTrue(type(alice, "/bounty Bob 500").contains("You placed $500"));
        assertEquals(500, money(alice));
        assertTrue(String.join("\n", bob.getMessages()).contains("Alice placed $500"));
        // Dave's 250 adds to the same pool, making 750 on Bob.
        type(dave, "/bounty Bob 250");
        assertEquals(750, money(dave));

        type(carl, "/bounty");
        // Slot 0 of the menu shows Bob's head, named after him, with the pooled total and two
        // contributors in its lore.
        ItemStack head = carl.getOpenInventory().getTopInventory().getItem(0);
        assertEquals(Material.PLAYER_HEAD, head.getType());
        assertEquals("Bob", PLAIN.serialize(head.getItemMeta().displayName()));
        String lore = lore(carl, 0);
        assertTrue(lore.contains("Bounty: $750") && lore.contains("Contributors: 2"), lore);
        // The menu is closed before the kill so it does not affect the claim.
        carl.closeInventory();

        bob.clearMessages();
        carl.clearMessages();
        // 1000 damage from Carl kills Bob; Carl gets the whole 750 from zero, and the bounty list
        // empties.
        bob.damage(1000, carl);
        assertEquals(750, money(carl));
        assertTrue(String.join("\n", carl.getMessages()).contains("You claimed $750"));
        assertTrue(String.join("\n", bob.getMessages()).contains("was claimed by Carl"));
        assertTrue(module(BountyModule.class).getActiveBounties().isEmpty());
    }

    @Test
    void refusesSelfBadAmountShortMoneyAndOfflineTarget() {
        CraftPlayer alice = join("Alice");
        join("Bob");
        setMoney(alice, 100);
        assertTrue(type(alice, "/bounty Alice 10").contains("cannot place a bounty on yourself"));
        // A non-number is refused with a hint about the k/m/b/t suffixes.
        assertTrue(type(alice, "/bounty Bob abc").contains("k/m/b/t"));
        assertTrue(type(alice, "/bounty Bob 0").contains("greater than 0"));
        // 1k means 1000, more than Alice's 100.
        assertTrue(type(alice, "/bounty Bob 1k").contains("do not have enough money"));
        // Zed never joined, so he is not online.
        assertTrue(type(alice, "/bounty Zed 10").contains("not online"));
        // None of the refused bounties charged Alice or created a bounty.
        assertEquals(100, money(alice));
        assertEquals(0, module(BountyModule.class).activeBountyCount());
    }

    @Test
    void bountiesSurviveRestart() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        setMoney(alice, 1_000);
        type(alice, "/bounty Bob 300");
        restart();
        BountyModule bounty = module(BountyModule.class);
        // The 300 pool is read back from disk after the restart.
        assertEquals(300, bounty.totalBountyPool());
        bob.damage(1000, alice);
        // Alice kills Bob and takes her own bounty back: 700 + 300 = 1000.
        assertEquals(1_000, money(alice));
    }
}
