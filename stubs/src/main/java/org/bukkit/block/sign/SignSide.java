// Stand-in for the host's SignSide: four lines of text on one side of a sign.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class SignSide {
    private final Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};

    public SignSide copy() {
        SignSide copy = new SignSide();
        System.arraycopy(lines, 0, copy.lines, 0, 4);
        return copy;
    }

    public void line(int index, Component line) { lines[index] = line; }
    public void setLine(int index, String line) { lines[index] = LegacyComponentSerializer.legacySection().deserialize(line); }
}
