/*
 * Stand-in for the Bukkit API (not the real server): something the server tells its listeners.
 */
package org.bukkit.event;

public abstract class Event {
}
