// Stand-in for the host's PlayerFishEvent: a fishing rod catching something (possibly an entity).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Keeps only the caught entity, without Bukkit's fishing state, hook or experience.
 */
public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private final Entity caught;
    private boolean cancelled;

    public PlayerFishEvent(Player player, Entity caught) {
        super(player);
        this.caught = caught;
    }

    public Entity getCaught() {
        return caught;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
