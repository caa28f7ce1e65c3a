// Stand-in for the host's internal world handle (CraftWorld.getHandle()), as reached by reflection (hologram packets).
package net.minecraft.server.level;

import org.bukkit.craftbukkit.CraftWorld;

public class ServerLevel {
    private final CraftWorld world;

    public ServerLevel(CraftWorld world) {
        this.world = world;
    }

    public CraftWorld getWorld() { return world; }
}
