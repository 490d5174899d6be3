/*
 * Finds another loaded plugin by its registered name through the server's plugin manager.
 */
package net.beltaza.daily.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Looks up other plugins by name.
 */
public final class SKLookup {

    private SKLookup() {}

    /**
     * The plugin registered under this name, or {@code null}.
     */
    public static Plugin find(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }

}
