/*
 * Stand-in for the Bukkit API (not the real server): parts of an item's tooltip that can be hidden.
 */
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES, HIDE_ENCHANTS, HIDE_ADDITIONAL_TOOLTIP
}
