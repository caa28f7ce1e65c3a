// Stand-in for the host's BlockData: the material of a block (no further properties are used).
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    @Override
    public BlockData clone() { return new BlockData(material); }

    @Override
    public boolean equals(Object o) { return o instanceof BlockData d && d.material == material; }

    @Override
    public int hashCode() { return material.hashCode(); }
}
