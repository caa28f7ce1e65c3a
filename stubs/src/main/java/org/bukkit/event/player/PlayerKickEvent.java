// Stand-in for the host's PlayerKickEvent: fired before a player is kicked; cancelling keeps them online.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    /**
     * The reason is fixed here; Bukkit lets listeners replace it.
     */
    private final Component reason;
    private Component leaveMessage;
    private boolean cancelled;

    public PlayerKickEvent(Player player, Component reason, Component leaveMessage) {
        super(player);
        this.reason = reason;
        this.leaveMessage = leaveMessage;
    }

    public Component reason() {
        return reason;
    }

    public Component leaveMessage() {
        return leaveMessage;
    }

    public void leaveMessage(Component leaveMessage) {
        this.leaveMessage = leaveMessage;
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
