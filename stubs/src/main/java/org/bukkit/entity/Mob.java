// Stand-in for the host's Mob: a living entity with awareness.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    boolean isAware();
    void setAware(boolean aware);
}
