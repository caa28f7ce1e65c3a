// Stand-in for the host's BlockSpreadEvent: a block spreading from another (fire, grass, mushrooms); a kind of BlockFormEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockSpreadEvent extends BlockFormEvent {
    public BlockSpreadEvent(Block block) {
        super(block);
    }
}
