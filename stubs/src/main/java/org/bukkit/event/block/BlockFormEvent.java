// Stand-in for the host's BlockFormEvent: a block forming by world conditions (snow, ice, concrete); a kind of BlockGrowEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFormEvent extends BlockGrowEvent {
    public BlockFormEvent(Block block) {
        super(block);
    }
}
