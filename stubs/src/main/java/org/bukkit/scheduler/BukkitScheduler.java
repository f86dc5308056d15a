// Stand-in for org.bukkit.scheduler.BukkitScheduler (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Tasks on the server thread, driven by ticks (20 a second). A delay of 0 runs at the next tick.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.getOwner() == plugin).forEach(BukkitTask::cancel);
    }

    /**
     * Host only: advances one tick and runs the tasks due, in the order they were scheduled.
     */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            try {
                if (task.runIfDue(currentTick)) {
                    tasks.remove(task);
                }
            } catch (Throwable t) {
                task.getOwner().getLogger().log(Level.WARNING, "Task #" + task.getTaskId() + " generated an exception", t);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
