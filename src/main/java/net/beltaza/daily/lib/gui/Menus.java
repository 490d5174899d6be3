/*
 * Closes the open menus that a filter picks, for example all of one plugin's menus on reload.
 */
package net.beltaza.daily.lib.gui;

import java.util.function.Predicate;

import net.beltaza.daily.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Menus across all online players.
 */
public final class Menus {

    private Menus() {}

    /**
     * Closes every open inventory whose holder {@code filter} accepts. On Folia the close runs on
     * the player's thread while {@code plugin} can still schedule; otherwise at once.
     */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> filter) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (filter.test(player.getOpenInventory().getTopInventory().getHolder())) {
                if (Scheduler.folia() && plugin.isEnabled()) {
                    Scheduler.atEntity(plugin, player, player::closeInventory);
                } else {
                    player.closeInventory();
                }
            }
        }
    }
}
