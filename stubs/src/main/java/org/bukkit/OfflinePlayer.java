// Stand-in for the host's OfflinePlayer: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    Player getPlayer();

    boolean hasPlayedBefore();

    boolean isBanned();
}
