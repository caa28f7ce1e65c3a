// Stand-in for the host's villager implementation.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;

/**
 * Unlike Bukkit's villager, this one has no profession, type or trades.
 */
public class CraftVillager extends CraftMob implements Villager {
    public CraftVillager(CraftWorld world, Location location) {
        super(world, location, EntityType.VILLAGER);
    }
}
