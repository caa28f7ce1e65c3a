// Stand-in for the host's EntityExplodeEvent: an entity (creeper, TNT) exploding at a location.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private final Location location;
    private boolean cancelled;

    public EntityExplodeEvent(Entity entity, Location location) {
        super(entity);
        this.location = location;
    }

    public Location getLocation() { return location.clone(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
