// Stand-in for the host's InventoryView: what a player has open (top inventory over their own), its title and the cursor.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final Player player;
    private final Component title;
    private ItemStack cursor;

    public InventoryView(Inventory top, Inventory bottom, Player player, Component title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public Player getPlayer() { return player; }
    public Component title() { return title; }

    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack cursor) { this.cursor = cursor; }

    public int countSlots() { return top.getSize() + 36; }

    /** Top inventory for raw slots below its size, the player's inventory after that, null outside. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** Raw view slot to the slot of the inventory it falls in (player rows 9-35 first, then the hotbar 0-8). */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        return slot < 27 ? slot + 9 : slot - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }
}
