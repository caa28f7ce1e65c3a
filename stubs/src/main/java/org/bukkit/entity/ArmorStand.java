// Stand-in for the host's ArmorStand entity.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
