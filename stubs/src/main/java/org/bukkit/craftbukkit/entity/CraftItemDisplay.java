// Stand-in for the host's item display implementation.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

public class CraftItemDisplay extends CraftDisplay implements ItemDisplay {
    private ItemStack item;

    public CraftItemDisplay(CraftWorld world, Location location) {
        super(world, location, EntityType.ITEM_DISPLAY);
    }

    /**
     * Gives null until an item is set; the server gives an air stack rather than null for an empty
     * display.
     */
    @Override public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    @Override public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
}
