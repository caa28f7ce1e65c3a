/*
 * Tests the vault menus. Selector slot 0 opens vault 1, and items put there survive closing and a
 * restart. Selector slot 1 refuses a vault the player does not own and keeps the selector open.
 */
package com.fenvonix.lifestealessentials.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvonix.lifestealessentials.PluginTestBase;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class VaultTest extends PluginTestBase {

    private void openVaultOne(CraftPlayer player) {
        type(player, "/vault");
        assertTrue(title(player).contains("Vault Selector"), title(player));
        // Selector slot 0 is vault 1, and the storage title is checked after one tick.
        player.click(0);
        server.tick(1);
        assertTrue(title(player).contains("Vault 1 Storage"), title(player));
    }

    @Test
    void vaultOneKeepsItsItemsAfterCloseAndRestart() {
        CraftPlayer alice = join("Alice");
        alice.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));

        openVaultOne(alice);
        // The vault's top holds 27 slots, so raw slot 27 + 27 skips it and the 27 main-inventory
        // slots, landing on hotbar slot 0 where the diamonds were placed. This click picks them
        // up, and the click on slot 4 puts them into the vault.
        alice.click(27 + 27);
        alice.click(4);
        alice.closeInventory(InventoryCloseEvent.Reason.PLAYER);
        // The diamonds have left the hotbar.
        assertEquals(null, alice.getInventory().getItem(0));

        openVaultOne(alice);
        assertEquals(new ItemStack(Material.DIAMOND, 5), alice.getOpenInventory().getTopInventory().getItem(4));
        alice.closeInventory(InventoryCloseEvent.Reason.PLAYER);

        restart();
        openVaultOne(alice);
        assertEquals(new ItemStack(Material.DIAMOND, 5), alice.getOpenInventory().getTopInventory().getItem(4));
    }

    @Test
    void lockedVaultsStayClosed() {
        CraftPlayer alice = join("Alice");
        type(alice, "/vault");
        // Selector slot 1 is vault 2, which Alice does not own.
        alice.click(1);
        server.tick(1);
        assertTrue(alice.getMessages().contains("You do not own vault 2."), alice.getMessages().toString());
        assertTrue(title(alice).contains("Vault Selector"));
    }
}
