/*
 * Stand-in for the Bukkit server (not the real server): the online players, the plugin manager,
 * the scheduler, the services, the commands of the loaded plugins with their aliases and the
 * console. Whatever a player sees is printed with the player's name in front.
 */
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File root;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final World world = new World(this);
    /** Lowercased name to player, in joining order. */
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    /** Lowercased label, alias or plugin:label to its command; the first plugin keeps a label. */
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    /** The server's folder; plugins keep their data under plugins/. */
    public File getRoot() { return root; }

    public Logger getLogger() { return Logger.getLogger("Server"); }

    /** Prints one line of what the server shows. */
    public void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }

    public ServicesManager getServicesManager() { return servicesManager; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public World getWorld() { return world; }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    /** A player comes online. */
    public void join(Player player) { players.put(player.getName().toLowerCase(Locale.ROOT), player); }

    /** A player goes offline. */
    public void quit(Player player) { players.remove(player.getName().toLowerCase(Locale.ROOT)); }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Registers a command under its name, its aliases and plugin:name. */
    public void register(PluginCommand command) {
        String prefix = command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":";
        for (String label : command.getLabels()) {
            commands.putIfAbsent(label, command);
            commands.putIfAbsent(prefix + label, command);
        }
    }

    /** Runs a command line without its slash; false when no command of that name exists. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (words[0].equalsIgnoreCase("say")) {
            String text = "[" + sender.getName() + "] " + String.join(" ", args);
            players.values().forEach(player -> player.sendMessage(text));
            console.sendMessage(text);
            return true;
        }
        PluginCommand command = getPluginCommand(words[0]);
        return command != null && command.execute(sender, words[0], args);
    }

    /** The completions of a partly typed command line; a trailing space starts a new argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || words.length < 2) {
            return new ArrayList<>();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
