// Stand-in for the host's Sign block state: the front text (nothing here uses the back or reads the editable flag).
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public class Sign extends BlockState {
    private final SignSide front;

    public Sign(Block block, Material type) {
        this(block, type, new SignSide());
    }

    private Sign(Block block, Material type, SignSide front) {
        super(block, type);
        this.front = front;
    }

    @Override
    public Sign copy() { return new Sign(block, type, front.copy()); }

    public SignSide getSide(Side side) { return front; }
    public void setLine(int index, String line) { front.setLine(index, line); }
    public void setEditable(boolean editable) { }
}
