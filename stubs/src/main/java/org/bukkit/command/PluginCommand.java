/*
 * Stand-in for the Bukkit API (not the real server): a command a plugin declares in plugin.yml,
 * run through the executor and completer it was given.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, Plugin plugin) {
        super(name, aliases);
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** The name and the aliases, lowercased. */
    public List<String> getLabels() {
        List<String> labels = new ArrayList<>();
        labels.add(getName().toLowerCase(Locale.ROOT));
        getAliases().forEach(alias -> labels.add(alias.toLowerCase(Locale.ROOT)));
        return labels;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return plugin.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return plugin.isEnabled() && completer != null
                ? completer.onTabComplete(sender, this, label, args) : new ArrayList<>();
    }
}
