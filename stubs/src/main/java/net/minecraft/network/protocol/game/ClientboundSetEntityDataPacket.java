// Stand-in for the host's internal "set entity data" packet: changed synced values of one entity.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue> packedItems) implements Packet {
}
