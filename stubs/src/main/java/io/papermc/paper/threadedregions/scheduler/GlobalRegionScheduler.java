/*
 * Stand-in for Folia's global region scheduler (not the real server): runs tasks on the main
 * thread's ticks.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {

    public void execute(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        ScheduledTask handle = () -> plugin;
        Bukkit.getScheduler().runTaskLater(plugin, () -> task.accept(handle), delayTicks);
        return handle;
    }
}
