/*
 * Stand-in for PlaceholderAPI (not the real plugin): fills %identifier_params% from the expansion
 * registered under that identifier on the installed PlaceholderAPI; anything else stays.
 */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPI extends JavaPlugin {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]*)%");

    /** Identifier to expansion. */
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    private static PlaceholderAPI installed() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPI api && api.isEnabled() ? api : null;
    }

    /** Registers the expansion, replacing one of the same identifier; false when PlaceholderAPI is not running. */
    public static boolean register(PlaceholderExpansion expansion) {
        PlaceholderAPI api = installed();
        return api != null && api.expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) != expansion;
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderAPI api = installed();
        if (api == null || text == null) {
            return text;
        }
        return PLACEHOLDER.matcher(text).replaceAll(match -> {
            PlaceholderExpansion expansion = api.expansions.get(match.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, match.group(2));
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }
}
