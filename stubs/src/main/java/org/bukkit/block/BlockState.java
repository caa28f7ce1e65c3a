// Stand-in for the host's BlockState: a snapshot of a block that update() writes back.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.CraftWorld;

public class BlockState {
    protected final Block block;
    protected Material type;

    public BlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    public static BlockState create(Block block, Material type) {
        if (type.name().endsWith("_SIGN")) return new Sign(block, type);
        if (type == Material.SPAWNER) return new CreatureSpawner(block, type);
        return new BlockState(block, type);
    }

    public BlockState copy() { return new BlockState(block, type); }

    public Block getBlock() { return block; }
    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public BlockData getBlockData() { return new BlockData(type); }
    public Location getLocation() { return block.getLocation(); }
    public World getWorld() { return block.getWorld(); }
    public int getX() { return block.getX(); }
    public int getY() { return block.getY(); }
    public int getZ() { return block.getZ(); }

    public boolean update() { return update(false, true); }
    public boolean update(boolean force) { return update(force, true); }

    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != type) return false;
        BlockState fresh = create(block, type);
        ((CraftWorld) block.getWorld()).putState(fresh.getClass() == getClass() ? copy() : fresh);
        return true;
    }
}
