/*
 * Stand-in for the Bukkit API (not the real server): a player by UUID, online or not.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
