// Stand-in for the host's InventoryAction: what a click does to the items.
package org.bukkit.event.inventory;

/**
 * Fewer constants than Bukkit's InventoryAction, which also has drop and partial-pickup actions.
 */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, HOTBAR_MOVE_AND_READD,
    HOTBAR_SWAP, COLLECT_TO_CURSOR
}
