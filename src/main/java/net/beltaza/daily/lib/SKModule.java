/*
 * Base class for the plugins, adding a shortcut to disable itself and a check of which plugin a
 * command is registered to.
 */
package net.beltaza.daily.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Common base for our plugins.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** True when this PluginCommand actually came from THIS plugin. */
    protected final boolean owns(PluginCommand command) {
        // A null command is never owned. Otherwise the command's plugin must equal this instance.
        return command != null && this.equals(command.getPlugin());
    }

}
