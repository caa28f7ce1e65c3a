// Stand-in for the host's internal "add entity" packet: which entity (id, type) a client is told about.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ClientboundAddEntityPacket implements Packet {
    private final int id;
    private final EntityType type;

    /**
     * Real packet also carries UUID and position.
     */
    public ClientboundAddEntityPacket(Entity entity) {
        this.id = entity.getId();
        this.type = entity.getType();
    }

    public int getId() { return id; }
    public EntityType getType() { return type; }
}
