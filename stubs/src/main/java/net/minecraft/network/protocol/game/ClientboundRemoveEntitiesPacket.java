// Stand-in for the host's internal "remove entities" packet.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet {
    private final int[] entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = entityIds.clone();
    }

    public int[] getEntityIds() { return entityIds.clone(); }
}
