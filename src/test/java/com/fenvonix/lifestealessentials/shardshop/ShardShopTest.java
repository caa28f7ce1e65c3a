/*
 * Buys items from /shardshop by opening it and clicking slots, and checks the shard costs, the
 * rewards, and the refusals for low balance or a full inventory. It then uses the timed pickaxe to
 * check a 3x3 break pattern. That pattern is blocked when the spawn area cancels the break. A tool
 * whose expiry time, stored in the item's persistent data, has passed is removed when the player
 * selects it again.
 */
package com.fenvonix.lifestealessentials.shardshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;
import com.fenvonix.lifestealessentials.currency.CurrencyType;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class ShardShopTest extends PluginTestBase {

    /**
     * Returns the first stack of the given material in the player's inventory, or null if there is
     * none.
     */
    private ItemStack find(CraftPlayer player, Material type) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    /**
     * Opens the shop again and returns what press() reports for the clicked slot.
     */
    private String buy(CraftPlayer player, int slot) {
        type(player, "/shardshop");
        return press(player, slot);
    }

    @Test
    void shardsBuyExpMoneyGemsAndTimedTools() {
        CraftPlayer bob = join("Bob");
        type(bob, "/shardshop");
        assertTrue(title(bob).contains("Shard Shop"));
        assertTrue(buy(bob, 10).contains("You do not have enough shards."));
        // A refused purchase gives nothing, so the level stays at 0.
        assertEquals(0, bob.getLevel());

        server.dispatchCommand(server.getConsoleSender(), "eco give Bob SHARDS 1000");
        double money = money(bob);
        assertTrue(buy(bob, 10).contains("Purchased 10 EXP Levels for 40 shards."));
        assertEquals(10, bob.getLevel());
        // Slot 11 turns shards into 10,000 money. The test compares against the balance taken
        // before, not against zero.
        buy(bob, 11);
        assertEquals(money + 10_000, money(bob));
        buy(bob, 13);
        buy(bob, 20);
        // The costs are listed in purchase order for slots 10, 11, 13 and 20. 1000 − 40 − 50 − 500
        // − 300 leaves 110, which is less than slot 20's price of 300.
        assertEquals(1000 - 40 - 50 - 500 - 300, balance(bob, CurrencyType.SHARDS));
        assertTrue(buy(bob, 20).contains("You do not have enough shards."), "110 shards left");
        bob.closeInventory();

        ItemStack gem = find(bob, Material.PINK_CANDLE);
        assertNotNull(gem);
        // The gem from slot 13 only grants regeneration while it is held in the off-hand. Sixty
        // ticks give the periodic check time to apply the effect.
        bob.getInventory().setItemInOffHand(gem);
        server.tick(60);
        assertTrue(bob.hasPotionEffect(PotionEffectType.REGENERATION), "gem in the off-hand gives its effect");

        server.dispatchCommand(server.getConsoleSender(), "eco give Bob SHARDS 500");
        // The 36 main slots are filled so no slot is free. The purchase must then be refused
        // before any shards are taken: the 110 left plus 500 equals 610.
        for (int i = 0; i < 36; i++) {
            bob.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        }
        assertTrue(buy(bob, 14).contains("You need at least one free inventory slot."));
        assertEquals(610, balance(bob, CurrencyType.SHARDS), "nothing taken when full");
    }

    @Test
    void drillBreaksThreeByThreeAndAnExpiredToolIsRemoved() {
        CraftPlayer bob = join("Bob");
        server.dispatchCommand(server.getConsoleSender(), "eco give Bob SHARDS 1000");
        buy(bob, 20);
        bob.closeInventory();
        int slot = -1;
        for (int i = 0; i < 9; i++) {
            ItemStack item = bob.getInventory().getItem(i);
            // Checks hotbar slots 0 to 8 for the pickaxe. If more than one matches, the last one
            // is kept.
            slot = item != null && item.getType() == Material.DIAMOND_PICKAXE ? i : slot;
        }
        assertTrue(slot >= 0, "drill in the hotbar");
        bob.selectSlot(slot);

        CraftWorld world = server.getDefaultWorld();
        // Yaw 0 and pitch 0 make Bob face straight along +Z, so the wall at z=3 lies directly
        // ahead of him.
        bob.teleport(new Location(world, 0.5, 64, 0.5, 0, 0));
        for (int x = -1; x <= 1; x++) {
            for (int y = 64; y <= 66; y++) {
                world.getBlockAt(x, y, 3).setType(Material.STONE);
            }
        }
        // The stone at x=2 lies just outside the 3x3 around the broken block, so it must survive.
        world.getBlockAt(2, 65, 3).setType(Material.STONE);
        world.breakBlock(bob, world.getBlockAt(0, 65, 3));
        for (int x = -1; x <= 1; x++) {
            for (int y = 64; y <= 66; y++) {
                assertEquals(Material.AIR, world.getBlockAt(x, y, 3).getType(), x + "," + y);
            }
        }
        assertEquals(Material.STONE, world.getBlockAt(2, 65, 3).getType(), "only 3x3");

        CraftPlayer admin = joinOp("Admin");
        // The spawn area spans x −5..5, y 60..70 and z 10..20, which contains the wall at z=15.
        admin.teleport(at(-5, 60, 10));
        type(admin, "/spawn-area pos1");
        admin.teleport(at(5, 70, 20));
        type(admin, "/spawn-area pos2");
        assertTrue(type(admin, "/spawn-area create hub").contains("Spawn area hub created."));
        bob.teleport(new Location(world, 0.5, 64, 12.5, 0, 0));
        for (int x = -1; x <= 1; x++) {
            for (int y = 64; y <= 66; y++) {
                world.getBlockAt(x, y, 15).setType(Material.STONE);
            }
        }
        // When the break event is cancelled, none of the eight neighbouring blocks may be broken
        // either.
        assertTrue(world.breakBlock(bob, world.getBlockAt(0, 65, 15)).isCancelled(), "spawn protects the block");
        for (int x = -1; x <= 1; x++) {
            for (int y = 64; y <= 66; y++) {
                assertEquals(Material.STONE, world.getBlockAt(x, y, 15).getType(), "cancelled break drills nothing " + x + "," + y);
            }
        }

        ItemStack held = bob.getInventory().getItemInMainHand();
        ItemMeta meta = held.getItemMeta();
        // The expiry is set to one second in the past on the held pickaxe.
        meta.getPersistentDataContainer().set(module(ShardShopModule.class).toolExpiryKey(), PersistentDataType.LONG,
                System.currentTimeMillis() - 1000);
        held.setItemMeta(meta);
        bob.getInventory().setItem(slot, held);
        // Selecting another slot and then the tool again triggers the held-item check. slot == 0 ?
        // 1 : 0 always picks a slot different from the tool's.
        bob.selectSlot(slot == 0 ? 1 : 0);
        bob.clearMessages();
        bob.selectSlot(slot);
        assertNull(find(bob, Material.DIAMOND_PICKAXE), "expired tool removed");
        assertTrue(bob.getMessages().contains("This special tool has expired."));
    }
}
