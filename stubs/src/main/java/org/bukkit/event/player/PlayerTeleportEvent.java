// Stand-in for the host's PlayerTeleportEvent: a move caused by a teleport.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    public enum TeleportCause {
        COMMAND, PLUGIN, UNKNOWN
    }

    public PlayerTeleportEvent(Player player, Location from, Location to) {
        super(player, from, to);
    }
}
