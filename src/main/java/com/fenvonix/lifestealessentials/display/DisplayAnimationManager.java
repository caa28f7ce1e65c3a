/*
 * Runs the display manager's animation step on a repeating server task every two ticks after a
 * two-tick delay; start cancels any earlier task first, so repeated starts never leave two timers
 * running.
 */
package com.fenvonix.lifestealessentials.display;

import org.bukkit.scheduler.BukkitTask;

public class DisplayAnimationManager {

    private final DisplayManager manager;
    private BukkitTask task;

    public DisplayAnimationManager(DisplayManager manager) {
        this.manager = manager;
    }

    public void start() {
        stop();
        task = manager.plugin().getServer().getScheduler()
                .runTaskTimer(manager.plugin(), manager::tickAnimations, 2L, 2L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
