/*
 * Stand-in for the Bukkit API (not the real server): a click on a slot of an open view. The raw
 * slot counts through the top inventory, then the player's own.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent {

    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public Inventory getClickedInventory() {
        return rawSlot < getInventory().getSize() ? getInventory() : getView().getBottomInventory();
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        return getClickedInventory() == getInventory() ? rawSlot : rawSlot - getInventory().getSize();
    }
}
