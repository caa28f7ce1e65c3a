// Stand-in for the host's InventoryType: the kinds of inventory a view can show.
package org.bukkit.event.inventory;

/**
 * Far fewer kinds than Bukkit's InventoryType, which also has FURNACE, HOPPER and more.
 */
public enum InventoryType {
    CHEST, PLAYER, CRAFTING, CREATIVE, ENDER_CHEST
}
