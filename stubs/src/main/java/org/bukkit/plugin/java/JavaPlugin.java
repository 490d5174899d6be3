/*
 * Stand-in for the Bukkit API (not the real server): the base of a plugin loaded from a jar, with
 * its commands from plugin.yml.
 */
package org.bukkit.plugin.java;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin extends Plugin {

    /** The command of this name that plugin.yml gives this plugin, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(getName() + ":" + name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** The plugin whose jar holds this class. */
    public static JavaPlugin getProvidingPlugin(Class<?> type) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin instanceof JavaPlugin java && java.getClassLoader() == type.getClassLoader()) {
                return java;
            }
        }
        throw new IllegalArgumentException(type + " does not come from a plugin");
    }
}
