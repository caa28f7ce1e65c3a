/*
 * Tests the lifesteal rules through the max-health attribute, where one heart is 2 health. A PvP
 * kill moves a heart from victim to killer and can pay kill coins. Kills between players on the
 * same address move nothing, and a killer at the cap gets a dropped heart item instead. /hearts
 * withdraws hearts as red-dye items that a right click gives back, and losing the last heart bans
 * the player.
 */
package com.fenvonix.lifestealessentials.lifesteal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;
import com.fenvonix.lifestealessentials.currency.CurrencyType;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class LifestealTest extends PluginTestBase {

    /**
     * Writes lifesteal.yml and then restarts, since the new settings are only read when the plugin
     * loads again.
     */
    private void configure(String yaml) throws IOException {
        Files.writeString(plugin.getDataFolder().toPath().resolve("lifesteal.yml"), yaml);
        restart();
    }

    /**
     * The base value is read, so only direct changes to the attribute are seen and modifiers are
     * not counted.
     */
    private static double maxHealth(CraftPlayer player) {
        return player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();
    }

    /**
     * 1000 damage is far more than any health reached here, so one call always kills.
     */
    private static void kill(CraftPlayer victim, CraftPlayer killer) {
        victim.damage(1000, killer);
    }

    /**
     * Selects the hotbar slot holding red dye; with several such slots the last one wins, because
     * the loop does not stop at the first.
     */
    private static void holdHeart(CraftPlayer player) {
        for (int slot = 0; slot < 9; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null && item.getType() == Material.RED_DYE) {
                player.getInventory().setHeldItemSlot(slot);
            }
        }
    }

    @Test
    void pvpKillMovesHeartsAndPaysKillCoins() throws IOException {
        configure("pvp-kill-reward-coins: 5\n");
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");

        kill(alice, bob);

        // From the default 20 health, Alice drops to 18 and Bob rises to 22: one heart moved each
        // way.
        assertEquals(18, maxHealth(alice));
        assertEquals(22, maxHealth(bob));
        assertEquals(5, balance(bob, CurrencyType.COINS));
        assertTrue(bob.getMessages().contains("☠ Alice was slain by Bob"), bob.getMessages().toString());

        // The loss is kept over a rejoin; a kill between two players on one IP moves nothing.
        server.quit(alice);
        alice = join("Alice");
        assertEquals(18, maxHealth(alice));
        CraftPlayer twin = join(sameAddressAs("Alice"));
        assertEquals(alice.getAddress().getAddress(), twin.getAddress().getAddress());
        kill(alice, twin);
        assertEquals(18, maxHealth(alice));
        assertEquals(20, maxHealth(twin));
    }

    /**
     * Searches Alt0, Alt1 and so on for the first name whose offline UUID hash lands in the same
     * residue mod 250 as the given name's. The loop ends only when it finds one.
     */
    private static String sameAddressAs(String name) {
        int target = Math.floorMod(CraftServer.offlineUuid(name).hashCode(), 250);
        for (int i = 0; ; i++) {
            if (Math.floorMod(CraftServer.offlineUuid("Alt" + i).hashCode(), 250) == target) {
                return "Alt" + i;
            }
        }
    }

    @Test
    void killerAtTheCapGetsNoMoreAndTheHeartDropsAsAnItem() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        // 40 health (20 hearts) is the cap in this test, so Bob cannot gain a heart from the kill.
        bob.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(40);

        kill(alice, bob);

        assertEquals(40, maxHealth(bob));
        assertEquals(18, maxHealth(alice));
        List<String> dropped = ((CraftWorld) alice.getWorld()).getEntitiesByClass(Item.class).stream()
                .map(item -> item.getItemStack())
                .filter(stack -> stack.getType() == Material.RED_DYE)
                .map(stack -> PlainTextComponentSerializer.plainText().serialize(stack.getItemMeta().displayName()))
                .toList();
        // Exactly one red-dye item named "Heart" lies on the ground, so the heart Bob could not
        // take was dropped and not lost.
        assertEquals(List.of("Heart"), dropped);
    }

    @Test
    void heartsCommandWithdrawsHeartItemsThatRightClickGivesBack() {
        CraftPlayer alice = join("Alice");

        // The default 20 health is shown as 10.0 hearts.
        assertEquals("Hearts: 10.0", type(alice, "/hearts"));
        assertTrue(type(alice, "/hearts withdraw 1").contains("You withdrew 1 heart(s)!"));
        assertEquals(18, maxHealth(alice));
        assertEquals(1, count(alice, Material.RED_DYE));

        holdHeart(alice);
        alice.interact(Action.RIGHT_CLICK_AIR, null);
        assertEquals(20, maxHealth(alice));
        assertEquals(0, count(alice, Material.RED_DYE));

        assertTrue(type(alice, "/hearts withdraw 10").contains("You do not have enough hearts"));
        assertTrue(type(alice, "/hearts withdraw 0").contains("positive amount"));
        assertTrue(type(alice, "/hearts withdraw x").contains("Invalid amount"));
        assertEquals(20, maxHealth(alice));

        // At the cap a heart item is refused and kept.
        type(alice, "/hearts withdraw 1");
        // Raising the base to the cap after withdrawing keeps the item in hand but makes using it
        // count as over the maximum.
        alice.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(40);
        holdHeart(alice);
        alice.clearMessages();
        alice.interact(Action.RIGHT_CLICK_AIR, null);
        assertTrue(alice.getMessages().get(0).contains("already at the maximum"));
        assertEquals(1, count(alice, Material.RED_DYE));
    }

    @Test
    void losingTheLastHeartBansTheVictim() {
        CraftPlayer alice = join("Alice");
        CraftPlayer bob = join("Bob");
        type(alice, "/hearts withdraw 9");
        // Withdrawing 9 of 10 hearts leaves 2 health, so one killing blow takes the last heart.
        assertEquals(2, maxHealth(alice));

        kill(alice, bob);

        assertTrue(alice.isBanned());
        assertFalse(alice.isOnline());
        assertTrue(alice.getKickReason().contains("You lost all hearts"), alice.getKickReason());
        // The ban stops a later join, which the test server reports as an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> server.join("Alice"));
    }
}
