/*
 * Stand-in for Folia's scheduler API (not the real server): a scheduled task and its plugin.
 */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {

    Plugin getOwningPlugin();
}
