// Stand-in for the host's Mob: a living entity with a target and awareness.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();
    void setTarget(LivingEntity target);
    boolean isAware();
    void setAware(boolean aware);
}
