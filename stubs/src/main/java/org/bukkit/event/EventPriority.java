/*
 * Stand-in for the Bukkit API (not the real server): the order listeners are called in, MONITOR last.
 */
package org.bukkit.event;

public enum EventPriority {
    NORMAL, MONITOR
}
