// Stand-in for the host's internal player handle (CraftPlayer.getHandle()), as reached by reflection: its packet connection.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.bukkit.entity.Player;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final Player bukkit;

    public ServerPlayer(Player bukkit) {
        this.bukkit = bukkit;
    }

    public Player getBukkitEntity() { return bukkit; }
}
