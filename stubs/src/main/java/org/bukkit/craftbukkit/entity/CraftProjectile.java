// Stand-in for the host's projectile implementation (arrow); nothing here sets a shooter.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;

public class CraftProjectile extends CraftEntity implements Projectile {
    public CraftProjectile(CraftWorld world, Location location, EntityType type) {
        super(world, location, type);
    }

    @Override public LivingEntity getShooter() { return null; }
}
