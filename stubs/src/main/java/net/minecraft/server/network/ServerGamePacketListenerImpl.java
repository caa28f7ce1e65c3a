// Stand-in for the host's internal player connection: tells which armor-stand names the client sees.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;

public class ServerGamePacketListenerImpl {
    private final Map<Integer, String> armorStandNames = new LinkedHashMap<>();

    /**
     * Unlike the server's connection, this stub sends nothing to a client; it only records
     * armor-stand spawns, custom-name updates and removals.
     */
    public void send(Packet packet) {
        if (packet instanceof ClientboundAddEntityPacket add && add.getType() == EntityType.ARMOR_STAND) {
            armorStandNames.put(add.getId(), "");
        } else if (packet instanceof ClientboundSetEntityDataPacket data && armorStandNames.containsKey(data.id())) {
            for (SynchedEntityData.DataValue value : data.packedItems()) {
                if (value.name().equals("custom_name")) {
                    armorStandNames.put(data.id(), value.value() == null ? "" : ((Component) value.value()).getString());
                }
            }
        } else if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
            for (int id : remove.getEntityIds()) armorStandNames.remove(id);
        }
    }

    // Host side for tests: plain-text names of the armor stands this client currently has, in spawn order.
    public List<String> getShownArmorStandNames() { return new ArrayList<>(armorStandNames.values()); }
}
