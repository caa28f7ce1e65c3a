// Stand-in for the host's HangingBreakByEntityEvent: an entity breaking a hanging entity (painting, item frame).
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class HangingBreakByEntityEvent extends Event implements Cancellable {
    private final Entity hanging;
    private boolean cancelled;

    public HangingBreakByEntityEvent(Entity hanging) {
        this.hanging = hanging;
    }

    public Entity getEntity() { return hanging; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
