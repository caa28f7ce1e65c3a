// Stand-in for the host's dropped item implementation.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class CraftItem extends CraftEntity implements Item {
    private final ItemStack stack;

    public CraftItem(CraftWorld world, Location location, ItemStack stack) {
        super(world, location, EntityType.ITEM);
        this.stack = stack;
    }

    @Override public ItemStack getItemStack() { return stack.clone(); }
}
