// Stand-in for the host's Block: a view of one position in a world; its type and state live in the CraftWorld.
package org.bukkit.block;

import java.util.Collection;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final CraftWorld world;
    private final int x, y, z;

    public Block(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return world.stateAt(x, y, z).getType(); }
    public void setType(Material type) { setType(type, true); }
    /**
     * applyPhysics is ignored, so no neighbouring block reacts to the change.
     */
    public void setType(Material type, boolean applyPhysics) { world.putState(BlockState.create(this, type)); }
    public BlockData getBlockData() { return new BlockData(getType()); }
    public BlockState getState() { return world.stateAt(x, y, z).copy(); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        // Any non-air block drops one item of its own type whatever the tool, where the server
        // uses loot tables and the tool.
        return getType().isAir() ? List.of() : List.of(new ItemStack(getType()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(world.getName(), x, y, z); }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
