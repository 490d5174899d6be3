/*
 * Announces a successful start in the plugin's log.
 */
package net.beltaza.daily.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The line every plugin logs once it is up.
 */
public final class Startup {

    private Startup() {}

    /** Logs that the plugin started, with its name and version. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion()
                + " started.");
    }
}
