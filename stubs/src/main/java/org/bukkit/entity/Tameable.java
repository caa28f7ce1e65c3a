// Stand-in for the host's Tameable: a mob that a player can tame.
package org.bukkit.entity;

public interface Tameable extends Mob {
    boolean isTamed();
}
