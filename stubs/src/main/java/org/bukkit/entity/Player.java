/*
 * Stand-in for a Bukkit player (not the real server): name and offline-mode UUID, permissions
 * (explicit grants, then the plugin.yml defaults, op), an inventory, the open menu, and what the
 * player sees: chat with colours taken out, clickable lines, sounds, drops and menus.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

public class Player implements CommandSender, OfflinePlayer, InventoryHolder {

    private final Server server;
    private final String name;
    private final UUID id;
    private final Inventory inventory;
    private final Location location;
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    private volatile InventoryView open;
    private volatile boolean online = true;
    private volatile boolean op;
    /** Every line this player was shown. */
    public final List<String> seen = new CopyOnWriteArrayList<>();

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = new Inventory(this, 36, name);
        this.location = new Location(server.getWorld(), 0, 64, 0);
    }

    /** Shows the player one line and prints it. */
    public void show(String line) {
        seen.add(line);
        server.print("[" + name + "] " + line);
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    public void setOp(boolean op) { this.op = op; }

    /** Grants or denies one permission explicitly. */
    public void grant(String permission, boolean value) { grants.put(permission.toLowerCase(Locale.ROOT), value); }

    public boolean isPermissionSet(String permission) { return grants.containsKey(permission.toLowerCase(Locale.ROOT)); }

    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = grants.get(permission.toLowerCase(Locale.ROOT));
        return granted != null ? granted : server.getPluginManager().permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(String message) { show(ChatColor.stripColor(message)); }

    public Spigot spigot() { return new Spigot(); }

    /** Clickable chat: shows the text, the command a click runs and the hover text. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            String line = BaseComponent.toPlainText(components);
            for (BaseComponent part : components) {
                if (part.getClickEvent() != null) {
                    line += "  [click: " + part.getClickEvent().getValue() + "]";
                }
                if (part.getHoverEvent() != null && part.getHoverEvent().getContents().get(0) instanceof Text hover) {
                    line += "  [hover: " + (hover.getValue() instanceof BaseComponent[] text ? BaseComponent.toPlainText(text) : hover.getValue()) + "]";
                }
            }
            show(line);
        }
    }

    public boolean canSee(Player other) { return true; }       // nothing on this server hides players

    @Override
    public Inventory getInventory() { return inventory; }

    public World getWorld() { return location.world(); }

    public Location getLocation() { return location; }

    public void updateInventory() {}         // there is no client to resend the inventory to

    public EntityScheduler getScheduler() { return scheduler; }

    public void playSound(Location at, String sound, float volume, float pitch) {
        show("sound " + sound + " (volume " + volume + ", pitch " + pitch + ")");
    }

    public InventoryView openInventory(Inventory top) {
        open = new InventoryView(this, top);
        sendMessage("menu opens: " + top.getTitle());
        top.print(this);
        return open;
    }

    public void closeInventory() {
        if (open != null) {
            open = null;
            show("menu closed");
        }
    }

    /** The open menu, or the player's own inventory when none is. */
    public InventoryView getOpenInventory() {
        InventoryView view = open;
        return view != null ? view : new InventoryView(this, inventory);
    }
}
