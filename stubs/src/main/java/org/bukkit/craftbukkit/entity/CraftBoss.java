// Stand-in for the host's boss mob implementation (ender dragon, wither).
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Boss;
import org.bukkit.entity.EntityType;

public class CraftBoss extends CraftMob implements Boss {
    public CraftBoss(CraftWorld world, Location location, EntityType type) {
        super(world, location, type);
    }
}
