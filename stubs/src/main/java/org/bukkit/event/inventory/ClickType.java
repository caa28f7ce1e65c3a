// Stand-in for the host's ClickType: how the player clicked a slot.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, NUMBER_KEY, DOUBLE_CLICK, DROP, CONTROL_DROP, SWAP_OFFHAND, NONE;

    public boolean isShiftClick() { return this == SHIFT_LEFT; }
    public boolean isLeftClick() { return this == LEFT || this == SHIFT_LEFT || this == DOUBLE_CLICK; }
    public boolean isRightClick() { return this == RIGHT; }
}
