// Stand-in for the host's projectile implementation (arrow): who shot it.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;

public class CraftProjectile extends CraftEntity implements Projectile {
    private LivingEntity shooter;

    public CraftProjectile(CraftWorld world, Location location, EntityType type) {
        super(world, location, type);
    }

    @Override public LivingEntity getShooter() { return shooter; }
    @Override public void setShooter(LivingEntity shooter) { this.shooter = shooter; }
}
