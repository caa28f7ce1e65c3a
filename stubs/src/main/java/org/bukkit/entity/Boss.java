// Stand-in for the host's Boss: boss mobs (ender dragon, wither).
package org.bukkit.entity;

public interface Boss extends Mob {
}
