// Stand-in for the host's InventoryHolder: whatever owns an inventory (a GUI, a player, a chest).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
