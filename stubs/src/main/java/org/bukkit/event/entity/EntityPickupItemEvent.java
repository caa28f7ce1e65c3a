// Stand-in for the host's EntityPickupItemEvent: a living entity picking up a dropped item.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class EntityPickupItemEvent extends EntityEvent {
    public EntityPickupItemEvent(LivingEntity entity) {
        super(entity);
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
}
