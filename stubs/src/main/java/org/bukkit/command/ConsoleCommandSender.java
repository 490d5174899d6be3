/*
 * Stand-in for the Bukkit console (not the real server): holds every permission and prints what
 * it is sent, colours taken out.
 */
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {

    private final Server server;
    /** Every line the console was sent. */
    public final List<String> seen = new CopyOnWriteArrayList<>();

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        String line = ChatColor.stripColor(message);
        seen.add(line);
        server.print("[Console] " + line);
    }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String permission) { return true; }
}
