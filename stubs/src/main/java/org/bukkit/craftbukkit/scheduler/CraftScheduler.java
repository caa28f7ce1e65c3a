// Stand-in for the host's scheduler: no threads; tick() runs every task due at the current tick, in order.
package org.bukkit.craftbukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class CraftScheduler implements BukkitScheduler {
    private final List<CraftTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        CraftTask created = new CraftTask(nextId++, plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(created);
        return created;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        // Everything runs on the one host thread, so the call is answered at once.
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            // Bukkit's scheduler instead queues the callable for the main thread and completes the
            // future on a later tick.
            future.complete(task.call());
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (CraftTask task : tasks) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    /** Advances one tick and runs the tasks due, including ones scheduled for this tick by tasks run now. */
    public void tick() {
        currentTick++;
        while (true) {
            tasks.removeIf(t -> t.cancelled);
            CraftTask due = tasks.stream()
                    .filter(t -> t.nextRun <= currentTick)
                    .min(Comparator.comparingLong((CraftTask t) -> t.nextRun).thenComparingInt(t -> t.id))
                    .orElse(null);
            if (due == null) {
                return;
            }
            if (due.period > 0) {
                due.nextRun = currentTick + due.period;
            } else {
                tasks.remove(due);
            }
            try {
                due.task.run();
            } catch (RuntimeException e) {
                due.owner.getLogger().log(Level.WARNING, "Task #" + due.id + " threw", e);
            }
        }
    }
}
