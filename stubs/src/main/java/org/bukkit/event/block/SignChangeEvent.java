// Stand-in for the host's SignChangeEvent: a player finishing a sign's text; lines are Components.
package org.bukkit.event.block;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final List<Component> lines;
    private final Side side;
    private boolean cancelled;

    public SignChangeEvent(Block block, Player player, List<Component> lines, Side side) {
        super(block);
        this.player = player;
        // Held immutably with no setter, so lines cannot be edited the way Bukkit's setLine
        // allows.
        this.lines = List.copyOf(lines);
        this.side = side;
    }

    public Player getPlayer() { return player; }
    public Side getSide() { return side; }
    public Component line(int index) { return lines.get(index); }
    public String getLine(int index) { return LegacyComponentSerializer.legacySection().serialize(lines.get(index)); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
