// Stand-in for the host's BlockState: a snapshot of a block that update() writes back.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.craftbukkit.CraftWorld;

public class BlockState {
    protected final Block block;
    protected final Material type;

    public BlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    public static BlockState create(Block block, Material type) {
        if (type.name().endsWith("_SIGN")) return new Sign(block, type);
        if (type == Material.SPAWNER) return new CreatureSpawner(block, type);
        return new BlockState(block, type);
    }

    public BlockState copy() { return create(block, type); }

    public Block getBlock() { return block; }
    public Material getType() { return type; }

    public boolean update() { return update(false, true); }

    /**
     * applyPhysics is ignored here; the host would let neighbouring blocks react to the write.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != type) return false;
        ((CraftWorld) block.getWorld()).putState(copy());
        return true;
    }
}
