// Stand-in for the host's PlayerBedEnterEvent: a player trying to sleep in a bed.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {
    public enum BedEnterResult {
        OK, NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, NOT_SAFE, OTHER_PROBLEM
    }

    private final Block bed;
    private final BedEnterResult bedEnterResult;
    private boolean cancelled;

    public PlayerBedEnterEvent(Player player, Block bed, BedEnterResult bedEnterResult) {
        super(player);
        this.bed = bed;
        this.bedEnterResult = bedEnterResult;
    }

    public Block getBed() {
        return bed;
    }

    public BedEnterResult getBedEnterResult() {
        return bedEnterResult;
    }

    /**
     * Unlike Bukkit, a bed result other than OK does not make this report cancelled.
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
