// Stand-in for the host's tameable mob implementation (wolf, cat); nothing here tames one.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Tameable;

public class CraftTameable extends CraftMob implements Tameable {
    public CraftTameable(CraftWorld world, Location location, EntityType type) {
        super(world, location, type);
    }

    @Override public boolean isTamed() { return false; }
}
