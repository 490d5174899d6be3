/*
 * Stand-in for Folia's entity scheduler (not the real server): runs a task for one player at the
 * next tick, or the retired callback when the player has left by then.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public record EntityScheduler(Player player) {

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        ScheduledTask handle = () -> plugin;
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                task.accept(handle);
            } else if (retired != null) {
                retired.run();
            }
        });
        return handle;
    }
}
