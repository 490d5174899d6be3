/*
 * One item of a menu file's items section, built anew for each draw with that draw's values.
 */
package net.beltaza.daily.lib.gui;

import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.daily.lib.item.Items;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * A menu item as written, with its click action ({@code null} for none).
 */
public record ItemSpec(ConfigurationSection section, String action, Logger log) {

    /** The item with these placeholders, marked as a menu display item; {@code null} if it cannot be built. */
    public ItemStack build(Map<String, String> values) {
        ItemStack item = Items.read(section, log, values);
        return item == null ? null : Menu.displayOnly(item);
    }
}
