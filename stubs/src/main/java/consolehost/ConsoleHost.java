/*
 * The console host: a stand-in for a Minecraft server's start (not a real server). It loads
 * plug-in jars as a server does, each in its own class loader with its data in plugins/<name>/,
 * lists stand-ins for Vault (with an in-memory economy) and PlaceholderAPI as installed plug-ins,
 * runs the main thread's ticks, and takes typed lines on standard input.
 */
package consolehost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConsoleHost {

    static final String LINES = "Lines: join NAME | quit NAME | op NAME | perm NAME PERMISSION [true|false]"
            + " | cmd NAME COMMAND... | tab NAME COMMAND... | console COMMAND... | click NAME SLOT"
            + " | give NAME MATERIAL [AMOUNT] | show NAME | papi NAME TEXT... | stop";

    public final Server server;
    private final Economy economy = new MemoryEconomy();
    /** Everyone who ever joined, by lowercased name. */
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    public ConsoleHost(File root, PrintStream out) {
        server = new Server(root, out);
        Bukkit.setServer(server);
        PluginManager manager = server.getPluginManager();
        manager.add(new JavaPlugin() {}, new PluginDescriptionFile("Vault", "1.7.3", null, Map.of(), Map.of()), null);
        manager.add(new PlaceholderAPI(), new PluginDescriptionFile("PlaceholderAPI", "2.11.6", null, Map.of(), Map.of()), null);
        server.getServicesManager().register(Economy.class, economy);
    }

    /** Loads the plug-in this class loader holds. */
    public Plugin load(ClassLoader loader) throws Exception {
        return server.getPluginManager().loadPlugin(loader);
    }

    /** Enables every plug-in, in the order they were listed. */
    public void enable() {
        for (Plugin plugin : server.getPluginManager().getPlugins()) {
            server.getPluginManager().enablePlugin(plugin);
        }
    }

    /** Disables every plug-in, the last one first. */
    public void stop() {
        running = false;
        List<Plugin> plugins = Arrays.asList(server.getPluginManager().getPlugins());
        for (int i = plugins.size() - 1; i >= 0; i--) {
            server.getPluginManager().disablePlugin(plugins.get(i));
        }
    }

    public Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(server, name));
    }

    /** Carries out one typed line. */
    public void type(String line) {
        // verb, player name, and the rest as typed (a trailing space starts a new argument for tab)
        String[] words = line.stripLeading().split(" +", 3);
        String tail = words.length > 2 ? words[2] : "";
        Player player = words.length > 1 ? player(words[1]) : null;
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> {
                player.setOnline(true);
                server.join(player);
                server.print(player.getName() + " joined the game");
                server.getPluginManager().callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                player.closeInventory();
                player.setOnline(false);
                server.quit(player);
                server.print(player.getName() + " left the game");
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
            }
            case "op" -> player.setOp(true);
            case "perm" -> player.grant(tail.split(" +")[0], !tail.trim().endsWith(" false"));
            case "cmd" -> {
                if (!server.dispatchCommand(player, tail.replaceFirst("^/", ""))) {
                    player.show("Unknown command. Type \"/help\" for help.");
                }
            }
            case "tab" -> player.show("completions: " + server.tabComplete(player, tail.replaceFirst("^/", "")));
            case "console" -> {
                if (!server.dispatchCommand(server.getConsoleSender(), (words[1] + " " + tail).replaceFirst("^/", ""))) {
                    server.getConsoleSender().sendMessage("Unknown command.");
                }
            }
            case "click" -> click(player, Integer.parseInt(tail.trim()));
            case "give" -> {
                String[] item = tail.trim().split(" +");
                player.getInventory().addItem(new ItemStack(Material.matchMaterial(item[0]),
                        item.length > 1 ? Integer.parseInt(item[1]) : 1));
            }
            case "show" -> {
                player.show("balance: " + economy.getBalance(player) + ", inventory:");
                player.getInventory().print(player);
                Inventory top = player.getOpenInventory().getTopInventory();
                if (top != player.getInventory()) {
                    player.sendMessage("open menu: " + top.getTitle());
                    top.print(player);
                }
            }
            case "papi" -> player.sendMessage(PlaceholderAPI.setPlaceholders(player, tail));
            case "stop" -> stop();
            default -> server.print(LINES);
        }
    }

    /** A click on a slot of the open view; what is not cancelled comes out into the inventory. */
    private void click(Player player, int slot) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, slot);
        server.getPluginManager().callEvent(event);
        ItemStack item = event.getClickedInventory().getItem(event.getSlot());
        player.show("click on slot " + slot + (event.isCancelled() ? ": cancelled" : ": not cancelled"));
        if (!event.isCancelled() && item != null && event.getClickedInventory() != player.getInventory()) {
            event.getClickedInventory().setItem(event.getSlot(), null);
            player.getInventory().addItem(item);
            player.show("took " + item + " out");
        }
    }

    /** Starts the host with the plug-in jars given; typed lines come from standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        ConsoleHost host = new ConsoleHost(new File("."), System.out);
        for (String jar : args) {
            host.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, ConsoleHost.class.getClassLoader()));
        }
        host.enable();
        host.server.print("Ready. " + LINES);
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    typed.add(line);
                }
            } catch (java.io.IOException ignored) {
                // the input closed: stop as at its end
            }
            typed.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        // A line is taken once the server has had nothing to do for five ticks, so what the last
        // one started (a storage read, a delayed reminder) shows before the next.
        int quiet = 0;
        while (host.running) {
            String line = quiet >= 5 ? typed.poll() : null;
            if (line != null && !line.isBlank()) {
                quiet = 0;
                try {
                    host.type(line);
                } catch (RuntimeException error) {
                    host.server.getLogger().log(Level.WARNING, "Could not carry out: " + line + " (" + error + ")");
                }
            }
            boolean idle = host.server.getScheduler().tick() == 0 && host.server.getScheduler().isIdle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(50);
        }
        host.server.print("Server stopped.");
        System.exit(0);
    }
}
