// Stand-in for the host's record of a player who has never joined (or is unknown): a UUID and maybe a name.
package org.bukkit.craftbukkit;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class CraftOfflinePlayer implements OfflinePlayer {
    private final UUID id;
    private final String name;

    public CraftOfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return getPlayer() != null; }
    @Override public Player getPlayer() { return Bukkit.getPlayer(id); }
    /**
     * Always false in this stub. The real one reports whether saved player data exists for this
     * UUID.
     */
    @Override public boolean hasPlayedBefore() { return false; }
    @Override public boolean isBanned() { return ((CraftServer) Bukkit.getServer()).isBanned(id); }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer other && other.getUniqueId().equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
