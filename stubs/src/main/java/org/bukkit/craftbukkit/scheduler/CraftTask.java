// Stand-in for the host's scheduled task: runs at its due tick, then every period ticks if repeating.
package org.bukkit.craftbukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class CraftTask implements BukkitTask {
    private final int id;
    private final Plugin owner;
    private final Runnable task;
    private final long period;
    long nextRun;
    private boolean cancelled;

    CraftTask(int id, Plugin owner, Runnable task, long nextRun, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    void run() {
        task.run();
    }

    long getPeriod() {
        return period;
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public Plugin getOwner() {
        return owner;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
