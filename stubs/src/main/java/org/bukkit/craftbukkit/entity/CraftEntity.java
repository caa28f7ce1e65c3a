// Stand-in for the host's entity implementation: identity, position, flags and persistent data of an entity in a CraftWorld.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class CraftEntity implements Entity {
    private final UUID uuid;
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    protected Location location;
    protected boolean dead;
    private boolean invulnerable;
    private boolean persistent = true;
    private boolean visibleByDefault = true;

    public CraftEntity(CraftWorld world, Location location, EntityType type) {
        this(UUID.randomUUID(), world, location, type);
    }

    public CraftEntity(UUID uuid, CraftWorld world, Location location, EntityType type) {
        this.uuid = uuid;
        this.type = type;
        this.location = new Location(world, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    /**
     * Always returns true, even after remove(); the server refuses to teleport an entity that has
     * been removed or carries passengers, and returns false then.
     */
    @Override
    public boolean teleport(Location to) {
        CraftWorld from = (CraftWorld) location.getWorld();
        CraftWorld dest = (CraftWorld) to.getWorld();
        boolean tracked = from != null && from.hasEntity(this);
        if (from != dest && tracked) {
            from.removeEntity(this);
            dest.addEntity(this);
        }
        location = to.clone();
        if (dest != null) dest.getChunkAt(location);
        return true;
    }

    @Override
    public void remove() {
        dead = true;
        if (location.getWorld() != null) ((CraftWorld) location.getWorld()).removeEntity(this);
    }

    @Override public boolean isValid() { return !dead && location.getWorld() != null && ((CraftWorld) location.getWorld()).hasEntity(this); }
    @Override public boolean isDead() { return dead; }

    @Override public Component customName() { return null; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /**
     * A fixed height per type; the server reads the entity's current bounding box, so there a baby
     * mob, a small armor stand or a sneaking or sleeping player reports a different height.
     */
    @Override
    public double getHeight() {
        return switch (type) {
            case PLAYER, BLAZE -> 1.8;
            case ARMOR_STAND -> 1.975;
            case ITEM_DISPLAY, TEXT_DISPLAY -> 0.0;
            case ITEM -> 0.25;
            case ARROW -> 0.5;
            case VILLAGER, ZOMBIE -> 1.95;
            case SKELETON -> 1.99;
            case CREEPER -> 1.7;
            case SPIDER, PIG -> 0.9;
            case ENDERMAN -> 2.9;
            case IRON_GOLEM -> 2.7;
            case COW -> 1.4;
            case SHEEP -> 1.3;
            case CHICKEN, CAT -> 0.7;
            case WOLF -> 0.85;
            case ENDER_DRAGON -> 8.0;
            case WITHER -> 3.5;
        };
    }
    // Velocity, gravity and glowing are set by the plug-in but nothing here reads them back.
    @Override public void setVelocity(Vector velocity) { }
    @Override public void setGravity(boolean gravity) { }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public void setGlowing(boolean glowing) { }
    @Override public boolean isVisibleByDefault() { return visibleByDefault; }
    @Override public void setVisibleByDefault(boolean visible) { this.visibleByDefault = visible; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + type + "," + uuid + "}"; }
}
