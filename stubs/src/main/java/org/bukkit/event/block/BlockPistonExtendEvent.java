// Stand-in for the host's BlockPistonExtendEvent: a piston pushing blocks one step in its direction.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/**
 * Extends BlockEvent here; in Bukkit it extends BlockPistonEvent, which holds the direction.
 */
public class BlockPistonExtendEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private final BlockFace direction;
    private boolean cancelled;

    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
        super(block);
        this.blocks = blocks;
        this.direction = direction;
    }

    public List<Block> getBlocks() { return blocks; }
    public BlockFace getDirection() { return direction; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
