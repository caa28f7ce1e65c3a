// Stand-in for the host's Entity: any thing placed in a world.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Extends nothing here, unlike Bukkit, where an Entity is also a CommandSender and
 * PersistentDataHolder.
 */
public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    void remove();
    boolean isValid();
    boolean isDead();
    Component customName();
    PersistentDataContainer getPersistentDataContainer();
    double getHeight();
    void setVelocity(Vector velocity);
    void setGravity(boolean gravity);
    boolean isInvulnerable();
    void setInvulnerable(boolean invulnerable);
    boolean isPersistent();
    void setPersistent(boolean persistent);
    void setGlowing(boolean glowing);
    boolean isVisibleByDefault();
    void setVisibleByDefault(boolean visible);
}
