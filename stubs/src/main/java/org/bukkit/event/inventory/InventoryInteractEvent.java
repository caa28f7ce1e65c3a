// Stand-in for the host's InventoryInteractEvent: a cancellable action by the player of a view.
package org.bukkit.event.inventory;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private boolean cancelled;

    protected InventoryInteractEvent(InventoryView view) {
        super(view);
    }

    /** The clicking player (typed as a living entity, as code checks {@code instanceof Player}). */
    public LivingEntity getWhoClicked() { return view.getPlayer(); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
