/*
 * Guards the menus of one plugin: every click and drag in them is cancelled, so nothing can be
 * taken out, and clicks are handed to the menu with the plugin's click sound.
 */
package net.beltaza.daily.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.daily.lib.sound.Sounds;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.plugin.Plugin;

/**
 * The listener behind every {@link Menu} of a plugin.
 */
public final class MenuListener implements Listener {

    /** The sounds each plugin's menu clicks play, replaced on reload. */
    private static final Map<Plugin, Sounds> SOUNDS = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** The sounds whose {@code menu-click} cue the plugin's menus play. */
    public static void useSounds(Plugin plugin, Sounds sounds) {
        SOUNDS.put(plugin, sounds);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() instanceof Menu menu && menu.isOwnedBy(plugin)) {
            event.setCancelled(true);
            Sounds sounds = SOUNDS.get(plugin);
            if (sounds != null && menu.clickedTopInventory(event)) {
                sounds.play(menu.viewer, "menu-click");
            }
            menu.onClick(event);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu menu && menu.isOwnedBy(plugin)) {
            event.setCancelled(true);
        }
    }
}
