// Stand-in for the host's internal entity, as reached by reflection (hologram packets): id, position, synced flags and name.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;

public class Entity {
    public static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType type;
    private final ServerLevel level;
    private final SynchedEntityData entityData = new SynchedEntityData();
    private double x, y, z;

    protected Entity(EntityType type, ServerLevel level) {
        this.type = type;
        this.level = level;
    }

    public int getId() { return id; }
    public EntityType getType() { return type; }
    public SynchedEntityData getEntityData() { return entityData; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setCustomName(Component name) { entityData.set("custom_name", name); }
    public void setCustomNameVisible(boolean visible) { entityData.set("custom_name_visible", visible); }
    public void setInvisible(boolean invisible) { entityData.set("invisible", invisible); }
    public void setNoGravity(boolean noGravity) { entityData.set("no_gravity", noGravity); }
    public void setSilent(boolean silent) { entityData.set("silent", silent); }
    public void setInvulnerable(boolean invulnerable) { entityData.set("invulnerable", invulnerable); }
}
