/*
 * Stand-in for the Bukkit scheduler (not the real server): tasks wait for a tick of the main
 * thread; whoever runs the server calls tick() twenty times a second.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private record Task(Plugin plugin, Runnable work, long due) {}

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /** Runs the task on the main thread at the next tick. */
    public void runTask(Plugin plugin, Runnable work) {
        runTaskLater(plugin, work, 1);
    }

    public synchronized void runTaskLater(Plugin plugin, Runnable work, long delay) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register a task while disabled");
        }
        tasks.add(new Task(plugin, work, tick + Math.max(1, delay)));
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin() == plugin);
    }

    /** Whether no task is waiting. */
    public synchronized boolean isIdle() {
        return tasks.isEmpty();
    }

    /** One tick: runs each task that is due, on the calling thread; returns how many ran. */
    public int tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(task -> task.due() <= tick && due.add(task));
        }
        for (Task task : due) {
            try {
                task.work().run();
            } catch (RuntimeException error) {
                Logger.getLogger("Server").log(Level.WARNING, "Task of " + task.plugin().getName() + " failed", error);
            }
        }
        return due.size();
    }
}
