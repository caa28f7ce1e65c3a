// Stand-in for the host's BlockExplodeEvent: a block exploding (bed, respawn anchor).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    public BlockExplodeEvent(Block block) {
        super(block);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
