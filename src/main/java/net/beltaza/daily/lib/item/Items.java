/*
 * Builds an item stack from a config section: material, amount, name and lore, with placeholders
 * filled and colours translated. A section that names no usable item gives null and a warning.
 */
package net.beltaza.daily.lib.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.daily.lib.text.Placeholders;
import net.beltaza.daily.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Items written in config files.
 */
public final class Items {

    private Items() {}

    /**
     * The item the section describes, or {@code null} with a warning when its material is
     * unknown, air or not an item.
     */
    public static ItemStack read(ConfigurationSection section, Logger log, Map<String, String> placeholders) {
        String raw = section.getString("material", "");
        Material material = raw == null || raw.isBlank() ? null : Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
        if (material == null || !material.isItem() || material.isAir()) {
            log.warning(section.getCurrentPath() + ": material '" + raw + "' is not an item - skipped.");
            return null;
        }
        // Amounts above a stack are kept; whoever hands the item out splits it into stacks.
        ItemStack item = new ItemStack(material, Math.max(1, section.getInt("amount", 1)));
        ItemMeta meta = item.getItemMeta();
        String name = section.getString("name", "");
        if (name != null && !name.isEmpty()) {
            meta.setDisplayName(Text.item(Placeholders.imMenue(Text.apply(name, placeholders))));
        }
        List<String> lore = new ArrayList<>();
        for (String line : section.getStringList("lore")) {
            lore.add(Text.apply(line, placeholders));
        }
        if (!lore.isEmpty()) {
            meta.setLore(Text.lore(Placeholders.imMenue(lore)));
        }
        item.setItemMeta(meta);
        return item;
    }
}
