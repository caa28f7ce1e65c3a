// Stand-in for the host's Entity: any thing placed in a world.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();
    int getEntityId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    void remove();
    boolean isValid();
    boolean isDead();
    Component customName();
    void customName(Component name);
    PersistentDataContainer getPersistentDataContainer();
    double getHeight();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean hasGravity();
    void setGravity(boolean gravity);
    boolean isInvulnerable();
    void setInvulnerable(boolean invulnerable);
    boolean isPersistent();
    void setPersistent(boolean persistent);
    boolean isGlowing();
    void setGlowing(boolean glowing);
}
