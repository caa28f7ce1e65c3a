// Stand-in for the host's Listener: marker for objects holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
