// Stand-in for the host's InventoryCloseEvent: a player closed a view, for a reason.
package org.bukkit.event.inventory;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    /**
     * Fewer reasons than Paper's, which also has UNKNOWN and TELEPORT.
     */
    public enum Reason {
        OPEN_NEW, PLAYER, DISCONNECT, DEATH, PLUGIN
    }

    private final Reason reason;

    public InventoryCloseEvent(InventoryView view, Reason reason) {
        super(view);
        this.reason = reason;
    }

    public Reason getReason() { return reason; }

    /** The closing player (typed as a living entity, as code checks {@code instanceof Player}). */
    public LivingEntity getPlayer() { return view.getPlayer(); }
}
