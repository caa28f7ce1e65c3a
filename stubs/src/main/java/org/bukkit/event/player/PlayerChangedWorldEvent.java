// Stand-in for the host's PlayerChangedWorldEvent: fired after a player moved to another world.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Bukkit's event also gives the world left via getFrom; this one does not.
 */
public class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
