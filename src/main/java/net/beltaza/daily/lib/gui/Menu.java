/*
 * Base of a chest menu for one viewer: it owns the inventory, draws it on open and refresh with
 * other plugins' placeholders filled for the viewer, and takes the clicks MenuListener hands on.
 * The plugin whose jar holds the subclass owns the menu.
 */
package net.beltaza.daily.lib.gui;

import net.beltaza.daily.lib.platform.Scheduler;
import net.beltaza.daily.lib.text.Placeholders;
import net.beltaza.daily.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A menu: subclasses give the title, the rows and the drawing, and answer clicks.
 */
public abstract class Menu implements InventoryHolder {

    /** Marks the items a menu shows, so they are known as menu items wherever they end up. */
    private static final NamespacedKey ANZEIGE = new NamespacedKey(JavaPlugin.getProvidingPlugin(Menu.class), "menu-item");

    protected final Player viewer;
    private final Plugin plugin;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
        this.plugin = JavaPlugin.getProvidingPlugin(getClass());
    }

    protected abstract String title();

    /** Rows of nine slots, 1 to 6. */
    protected abstract int rows();

    /** Fills {@link #getInventory()}. */
    protected abstract void draw();

    /** A click that MenuListener has already cancelled. */
    protected void onClick(InventoryClickEvent event) {}

    /** Builds the inventory, draws it and shows it to the viewer. */
    public void open() {
        Placeholders.zeichneFuer(plugin, viewer, () -> {
            inventory = Bukkit.createInventory(this, Math.max(1, Math.min(6, rows())) * 9,
                    Text.chat(Placeholders.imMenue(title())));
            draw();
        });
        viewer.openInventory(inventory);
    }

    /** Draws the open inventory again. */
    public void refresh() {
        Placeholders.zeichneFuer(plugin, viewer, this::draw);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Whether the click landed in this menu rather than the viewer's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return event.getClickedInventory() == inventory;
    }

    /** Runs {@code task} a tick later on the viewer's thread - closing during a click needs that. */
    protected void spaeter(Runnable task) {
        Scheduler.atEntity(plugin, viewer, task);
    }

    public boolean isOwnedBy(Plugin plugin) {
        return this.plugin == plugin;
    }

    /** Marks {@code item} as a menu display item and returns it. */
    public static ItemStack displayOnly(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(ANZEIGE, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }
}
