// Stand-in for the host's PlayerInventory: 36 main slots (0-8 hotbar), boots/leggings/chestplate/helmet (36-39), off hand (40).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, InventoryType.PLAYER, 41, Component.text("Inventory"));
    }

    @Override
    protected int storageSize() { return 36; }

    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)};
    }

    public int getHeldItemSlot() { return heldItemSlot; }
    /**
     * No range check here; Bukkit throws IllegalArgumentException for a slot outside 0-8.
     */
    public void setHeldItemSlot(int slot) { this.heldItemSlot = slot; }

    /** Like Bukkit: never null; an empty hand is an AIR stack. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }

    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(40);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
}
