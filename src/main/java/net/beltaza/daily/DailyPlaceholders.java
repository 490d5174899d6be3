/*
 * Registers the skdaily placeholder set with PlaceholderAPI and forwards every request to
 * DailyPlugin.placeholder with the player and the text after the prefix. The version reported is
 * the plugin's own, and the expansion stays registered across PlaceholderAPI reloads.
 */
package net.beltaza.daily;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** The {@code %skdaily_*%} placeholders - present only when PlaceholderAPI is. */
final class DailyPlaceholders extends PlaceholderExpansion {

    private final DailyPlugin plugin;

    /**
     * Private so the expansion is only created through register.
     */
    private DailyPlaceholders(DailyPlugin plugin) {
        this.plugin = plugin;
    }

    /** @return true once PlaceholderAPI accepted the expansion */
    static boolean register(DailyPlugin plugin) {
        return new DailyPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skdaily";
    }

    @Override
    public String getAuthor() {
        return "Daily Plugin Team";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;        // survive PlaceholderAPI reloads
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // The player may be offline or null; handling that is left to DailyPlugin.placeholder.
        return plugin.placeholder(player, params);
    }
}
