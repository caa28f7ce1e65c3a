// Stand-in for the host's internal "add entity" packet: which entity (id, type, position) a client is told about.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ClientboundAddEntityPacket implements Packet {
    private final int id;
    private final EntityType type;
    private final double x, y, z;

    public ClientboundAddEntityPacket(Entity entity) {
        this.id = entity.getId();
        this.type = entity.getType();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
    }

    public int getId() { return id; }
    public EntityType getType() { return type; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
