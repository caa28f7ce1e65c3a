// Stand-in for the host's internal network packet type, as reached by reflection (hologram packets).
package net.minecraft.network.protocol;

public interface Packet {
}
