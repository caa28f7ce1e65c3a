// Stand-in for the host's BukkitTask: a scheduled task handle.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
