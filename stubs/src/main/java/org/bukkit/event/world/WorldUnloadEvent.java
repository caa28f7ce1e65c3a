// Stand-in for the host's WorldUnloadEvent: a world is about to be unloaded.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

public class WorldUnloadEvent extends Event {
    private final World world;

    public WorldUnloadEvent(World world) {
        this.world = world;
    }

    public World getWorld() { return world; }
}
