// Stand-in for the host's Villager entity.
package org.bukkit.entity;

public interface Villager extends Mob {
}
