// Stand-in for the host's internal entity, as reached by reflection (hologram packets): id, synced flags and name.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType type;
    private final SynchedEntityData entityData = new SynchedEntityData();

    protected Entity(EntityType type) {
        this.type = type;
    }

    public int getId() { return id; }
    public EntityType getType() { return type; }
    public SynchedEntityData getEntityData() { return entityData; }

    public void setCustomName(Component name) { entityData.set("custom_name", name); }
    public void setCustomNameVisible(boolean visible) { entityData.set("custom_name_visible", visible); }
    public void setInvisible(boolean invisible) { entityData.set("invisible", invisible); }
    public void setNoGravity(boolean noGravity) { entityData.set("no_gravity", noGravity); }
    public void setSilent(boolean silent) { entityData.set("silent", silent); }
    /**
     * Vanilla keeps invulnerability in a plain entity field that is never synced to clients; this
     * stub stores it as a dirty synced value.
     */
    public void setInvulnerable(boolean invulnerable) { entityData.set("invulnerable", invulnerable); }
}
