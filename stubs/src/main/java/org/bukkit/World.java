/*
 * Stand-in for a Bukkit world (not the real server): items dropped in it are shown to the
 * players standing there.
 */
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {

    private final Server server;
    public World(Server server) {
        this.server = server;
    }

    /** Drops the item; every player at that spot sees it land at their feet. */
    public void dropItemNaturally(Location location, ItemStack item) {
        for (Player player : server.getOnlinePlayers()) {
            if (player.getLocation().equals(location)) {
                player.show("dropped at your feet: " + item);
            }
        }
    }
}
