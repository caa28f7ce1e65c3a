// Stand-in for the host's BlockDamageEvent: a player starting to break a block; nothing here reads back insta-break.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockDamageEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private boolean cancelled;

    public BlockDamageEvent(Player player, Block block) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() { return player; }
    public void setInstaBreak(boolean instaBreak) { }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
