// Stand-in for the host's scheduled task: runs at its due tick, then every period ticks if repeating.
package org.bukkit.craftbukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

final class CraftTask implements BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextRun;
    boolean cancelled;

    CraftTask(int id, Plugin owner, Runnable task, long nextRun, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    /**
     * This only sets the flag, where CraftBukkit's task cancels itself through the scheduler.
     */
    @Override
    public void cancel() {
        cancelled = true;
    }
}
