// Stands in for Bukkit's org.bukkit.scheduler.BukkitTask: a scheduled task that can be cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A class lacking isSync; Bukkit's BukkitTask is an interface.
 */
public final class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextRun;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long nextRun, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
