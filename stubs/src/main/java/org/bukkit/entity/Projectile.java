// Stand-in for the host's Projectile: a flying entity launched by a shooter.
package org.bukkit.entity;

public interface Projectile extends Entity {
    LivingEntity getShooter();
}
