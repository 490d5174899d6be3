/*
 * Stand-in for the Bukkit API (not the real server): what a player looks at, a top inventory over
 * the player's own.
 */
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public record InventoryView(Player getPlayer, Inventory getTopInventory) {

    public Inventory getBottomInventory() { return getPlayer.getInventory(); }

    public String getTitle() { return getTopInventory.getTitle(); }
}
