// Stand-in for the host's BlockDamageEvent: a player starting to break a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockDamageEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final ItemStack itemInHand;
    private boolean instaBreak;
    private boolean cancelled;

    public BlockDamageEvent(Player player, Block block, ItemStack itemInHand, boolean instaBreak) {
        super(block);
        this.player = player;
        this.itemInHand = itemInHand;
        this.instaBreak = instaBreak;
    }

    public Player getPlayer() { return player; }
    public ItemStack getItemInHand() { return itemInHand; }
    public boolean getInstaBreak() { return instaBreak; }
    public void setInstaBreak(boolean instaBreak) { this.instaBreak = instaBreak; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
