// Stand-in for the host's internal world handle (CraftWorld.getHandle()), as reached by reflection (hologram packets).
package net.minecraft.server.level;

public class ServerLevel {
}
