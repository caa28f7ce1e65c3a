// Stand-in for the host's Sign block state: front and back text, editable flag.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public class Sign extends BlockState {
    private final SignSide front;
    private final SignSide back;
    private boolean editable = true;

    public Sign(Block block, Material type) {
        this(block, type, new SignSide(), new SignSide(), true);
    }

    private Sign(Block block, Material type, SignSide front, SignSide back, boolean editable) {
        super(block, type);
        this.front = front;
        this.back = back;
        this.editable = editable;
    }

    @Override
    public Sign copy() { return new Sign(block, type, front.copy(), back.copy(), editable); }

    public SignSide getSide(Side side) { return side == Side.FRONT ? front : back; }
    public String getLine(int index) { return front.getLine(index); }
    public void setLine(int index, String line) { front.setLine(index, line); }
    public boolean isEditable() { return editable; }
    public void setEditable(boolean editable) { this.editable = editable; }
}
