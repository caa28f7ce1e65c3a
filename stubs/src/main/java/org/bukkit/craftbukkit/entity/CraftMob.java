// Stand-in for the host's mob implementation: awareness.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;

public class CraftMob extends CraftLivingEntity implements Mob {
    private boolean aware = true;

    public CraftMob(CraftWorld world, Location location, EntityType type) {
        super(world, location, type);
    }

    @Override public boolean isAware() { return aware; }
    @Override public void setAware(boolean aware) { this.aware = aware; }
}
