/*
 * Runs tasks on the right thread: on Folia through the entity and global region schedulers, on
 * every other server through the main-thread scheduler.
 */
package net.beltaza.daily.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * One scheduling call for Paper and Folia alike.
 */
public final class Scheduler {

    /** Looked up once: Folia is the server that has regionised threads. */
    private static final boolean FOLIA = hasClass("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {}

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    /** Whether the server is Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs {@code task} on the thread that owns {@code player}. */
    public static void atEntity(Plugin plugin, Player player, Runnable task) {
        if (FOLIA) {
            player.getScheduler().run(plugin, scheduled -> task.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Runs {@code task} on the global thread. */
    public static void global(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Runs {@code task} on the global thread after {@code ticks} ticks. */
    public static void later(Plugin plugin, Runnable task, long ticks) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), ticks);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
        }
    }
}
