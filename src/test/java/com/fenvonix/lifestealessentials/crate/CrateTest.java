/*
 * Covers crates from setup to reward. An admin binds a chest, adds rewards from the held stack and
 * hands out keys; players open crates with keys. Checks also cover refusal without the right key,
 * queued keys for offline players, removing rewards and persistence across a restart. The helpers
 * share one convention: keys are tripwire hooks whose plain display name is "<Type> Crate Key".
 * Keys are moved into the main hand before a right-click.
 */
package com.fenvonix.lifestealessentials.crate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CrateTest extends PluginTestBase {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    @Test
    void keyOpensCrateOnTheSchedulerAndGivesAReward() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer bob = join("Bob");
        Block crate = makeCrate(admin);
        admin.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
        // The three diamonds in the admin's hand become the crate's only reward.
        assertTrue(type(admin, "/crate additem common").contains("Total rewards: 1"));
        assertTrue(type(admin, "/crate givekey Bob common 2").contains("Gave 2x Common Crate Key"));
        assertEquals(2, keys(bob, "Common"));

        holdKey(bob);
        // A right-click with a key opens the opening animation and takes one key at once. The
        // reward is given only after the scheduled animation, hence 600 ticks before the diamonds
        // appear.
        bob.interact(Action.RIGHT_CLICK_BLOCK, crate);
        assertTrue(title(bob).contains("Common Crate Opening"));
        assertEquals(1, keys(bob, "Common"));
        assertEquals(0, count(bob, Material.DIAMOND));
        server.tick(600);
        assertEquals(3, count(bob, Material.DIAMOND));
        assertTrue(String.join("\n", bob.getMessages()).contains("You won x3 Diamond"));

        // A left-click opens a plain view of the crate and uses no key.
        bob.interact(Action.LEFT_CLICK_BLOCK, crate);
        assertTrue(title(bob).contains("Common Crate"));
        assertEquals(1, keys(bob, "Common"));
    }

    @Test
    void crateRefusesNoKeyAndTheWrongKey() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer bob = join("Bob");
        Block crate = makeCrate(admin);
        admin.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        type(admin, "/crate additem common");

        // With no key in hand the crate refuses. A rare key is also refused and stays in the
        // inventory, and no reward is given.
        bob.interact(Action.RIGHT_CLICK_BLOCK, crate);
        assertTrue(String.join("\n", bob.getMessages()).contains("You need a Common Crate Key"));
        type(admin, "/crate givekey Bob rare 1");
        holdKey(bob);
        bob.clearMessages();
        bob.interact(Action.RIGHT_CLICK_BLOCK, crate);
        assertTrue(String.join("\n", bob.getMessages()).contains("You need a Common Crate Key"));
        assertEquals(1, keys(bob, "Rare"));
        assertEquals(0, count(bob, Material.DIAMOND));
    }

    @Test
    void keysForOfflinePlayersAreQueuedUntilClaimed() {
        CraftPlayer admin = joinOp("Admin");
        server.quit(join("Bob"));
        // Bob is offline, so the keys are queued. Joining does not hand them over: /claimkeys
        // does, once.
        assertTrue(type(admin, "/crate givekey Bob rare 2").contains("Queued 2x Rare Crate Key"));
        CraftPlayer bob = join("Bob");
        assertEquals(0, keys(bob, "Rare"));
        assertTrue(type(bob, "/claimkeys").contains("Claimed 2 pending crate keys"));
        assertEquals(2, keys(bob, "Rare"));
        assertTrue(type(bob, "/claimkeys").contains("no pending crate keys"));
    }

    @Test
    void adminRemovesRewardsGivesKeysToAllAndListsTypes() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer bob = join("Bob");
        Block crate = makeCrate(admin);
        admin.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        type(admin, "/crate additem common");
        // Rewards are removed by material name. The second call finds nothing left.
        assertTrue(type(admin, "/crate remove common diamond").contains("Removed 1 matching reward(s)"));
        assertTrue(type(admin, "/crate remove common diamond").contains("No matching reward"));
        assertTrue(type(admin, "/crate types").contains("common, rare, mythic, legendary, ultra"));
        // Every online player gets one key, the admin included.
        type(admin, "/crate giveallkey common 1");
        assertEquals(1, keys(admin, "Common"));
        assertEquals(1, keys(bob, "Common"));
        assertTrue(type(bob, "/crate types").contains("do not have permission"));
        holdKey(bob);
        bob.interact(Action.RIGHT_CLICK_BLOCK, crate);
        // The crate has no rewards left, so it refuses to open and the key is kept.
        assertTrue(String.join("\n", bob.getMessages()).contains("no rewards configured"));
        assertEquals(1, keys(bob, "Common"));
    }

    @Test
    void cratesAndRewardsSurviveRestart() {
        CraftPlayer admin = joinOp("Admin");
        CraftPlayer bob = join("Bob");
        Block crate = makeCrate(admin);
        admin.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD, 5));
        type(admin, "/crate additem common");
        // The reward and the crate binding must be read back after the restart for the emerald
        // reward to be paid.
        restart();
        type(admin, "/crate givekey Bob common 1");
        holdKey(bob);
        bob.interact(Action.RIGHT_CLICK_BLOCK, crate);
        server.tick(600);
        assertEquals(5, count(bob, Material.EMERALD));
    }

    /** Puts a chest under the admin, who looks straight down at it and types /crate set common. */
    private Block makeCrate(CraftPlayer admin) {
        CraftWorld world = server.getDefaultWorld();
        Block block = world.getBlockAt(3, 63, 3);
        block.setType(Material.CHEST);
        // Pitch 90 looks straight down from y 64 at the chest on y 63.
        admin.teleport(new Location(world, 3.5, 64, 3.5, 0, 90));
        assertTrue(type(admin, "/crate set common").contains("Set targeted block as Common Crate"));
        return block;
    }

    /** The player moves the key stack into the hand they hold (the kit fills the hotbar on first join). */
    private static void holdKey(CraftPlayer player) {
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null && item.getType() == Material.TRIPWIRE_HOOK) {
                // Swaps instead of overwriting, so whatever was in hand moves to the key's slot.
                // Only the first hook stack is moved; with no hook nothing changes.
                player.getInventory().setItem(slot, player.getInventory().getItemInMainHand());
                player.getInventory().setItemInMainHand(item);
                return;
            }
        }
    }

    private static int keys(CraftPlayer player, String crate) {
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            // Hooks with any other name, such as another crate's key, are not counted.
            if (item != null && item.getType() == Material.TRIPWIRE_HOOK
                    && PLAIN.serialize(item.getItemMeta().displayName()).equals(crate + " Crate Key")) {
                total += item.getAmount();
            }
        }
        return total;
    }
}
