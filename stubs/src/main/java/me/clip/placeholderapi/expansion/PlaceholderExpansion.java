/*
 * Stand-in for PlaceholderAPI's expansion base (not the real plugin): a set of placeholders
 * under one identifier.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** @return true once PlaceholderAPI took the expansion */
    public boolean register() { return PlaceholderAPI.register(this); }
}
