// Stand-in for org.bukkit.scheduler.BukkitTask (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A scheduled task: due at a tick, and again every period ticks when it repeats.
 */
public class BukkitTask {
    private final int taskId;
    private final Plugin owner;
    private final Runnable runnable;
    private final long period;
    private long nextRun;
    private boolean cancelled;

    BukkitTask(int taskId, Plugin owner, Runnable runnable, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Runs the task when it is due at this tick; a task that does not repeat is then done.
     */
    boolean runIfDue(long tick) {
        if (!cancelled && nextRun <= tick) {
            runnable.run();
            if (period > 0) {
                nextRun = tick + period;
            } else {
                cancelled = true;
            }
        }
        return cancelled;
    }
}
