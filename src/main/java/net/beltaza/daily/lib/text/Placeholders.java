/*
 * Hands menu texts to PlaceholderAPI for the viewer of the menu being drawn, when config.yml's
 * menus.placeholderapi is on and PlaceholderAPI is installed. Outside a menu draw every text comes
 * back unchanged.
 */
package net.beltaza.daily.lib.text;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.beltaza.daily.lib.SKLookup;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Other plugins' placeholders in menu names, lore and titles.
 */
public final class Placeholders {

    /** The viewer of the menu being drawn on this thread, while PlaceholderAPI is to be asked. */
    private static final ThreadLocal<Player> BETRACHTER = new ThreadLocal<>();

    private Placeholders() {}

    /**
     * Runs {@code draw} with {@code viewer} as the one whose values fill the texts, if the
     * plugin's config.yml switches menus.placeholderapi on and PlaceholderAPI is there.
     */
    public static void zeichneFuer(Plugin plugin, Player viewer, Runnable draw) {
        boolean an = SKLookup.find("PlaceholderAPI") != null && YamlConfiguration.loadConfiguration(
                new File(plugin.getDataFolder(), "config.yml")).getBoolean("menus.placeholderapi", true);
        BETRACHTER.set(an ? viewer : null);
        try {
            draw.run();
        } finally {
            BETRACHTER.remove();
        }
    }

    /** The text with PlaceholderAPI's values for the menu's viewer, or unchanged. */
    public static String imMenue(String text) {
        Player viewer = BETRACHTER.get();
        // A line without a percent sign has nothing to fill.
        return viewer == null || text == null || text.indexOf('%') < 0 ? text : PlaceholderAPI.setPlaceholders(viewer, text);
    }

    public static List<String> imMenue(List<String> lines) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            result.add(imMenue(line));
        }
        return result;
    }
}
