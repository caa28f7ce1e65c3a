// Stand-in for the host's Chunk: a 16x16 column of a world, addressed by chunk coordinates.
package org.bukkit;

import org.bukkit.entity.Entity;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(e -> (e.getLocation().getBlockX() >> 4) == x && (e.getLocation().getBlockZ() >> 4) == z)
                .toArray(Entity[]::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chunk c && c.world.equals(world) && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(world.getName(), x, z); }

    @Override
    public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
