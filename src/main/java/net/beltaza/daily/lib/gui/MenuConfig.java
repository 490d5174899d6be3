/*
 * Reads the chrome of a menu file: the title, the layout rows (one character a slot), the filler
 * symbol and the items of the items section, each placed on the slots of its symbol and carrying
 * an optional click action. Bad entries warn and are left out, so the menu still opens.
 */
package net.beltaza.daily.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.daily.lib.item.Items;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;

/**
 * A menu's title, layout and items, as written in its file.
 */
public final class MenuConfig {

    /** The layout: row by row, one character a slot, nine slots a row. */
    public record Layout(List<String> rows) {

        /** The slots that hold {@code symbol}, in order. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < rows.size() * 9; slot++) {
                if (at(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }

        /** The character in that slot; a short row is padded with spaces. */
        char at(int slot) {
            String row = slot / 9 < rows.size() ? rows.get(slot / 9) : "";
            return slot % 9 < row.length() ? row.charAt(slot % 9) : ' ';
        }
    }

    private final String title;
    private final Layout layout;
    private final char fillerSymbol;
    private final Map<String, ItemSpec> items;
    private final Map<Character, ItemSpec> bySymbol;

    private MenuConfig(String title, Layout layout, char fillerSymbol, Map<String, ItemSpec> items,
                       Map<Character, ItemSpec> bySymbol) {
        this.title = title;
        this.layout = layout;
        this.fillerSymbol = fillerSymbol;
        this.items = items;
        this.bySymbol = bySymbol;
    }

    /**
     * Reads the layout list at {@code layoutPath}; the title and filler-symbol sit beside it, the
     * items in the top-level items section. The item "filler" goes on the filler symbol.
     */
    public static MenuConfig load(ConfigurationSection yaml, String layoutPath, Logger log) {
        String base = layoutPath.substring(0, layoutPath.lastIndexOf('.') + 1);

        List<String> rows = new ArrayList<>(yaml.getStringList(layoutPath));
        if (rows.isEmpty() || rows.size() > 6) {
            log.warning(layoutPath + " has " + rows.size() + " rows - a menu has 1 to 6.");
            rows = rows.isEmpty() ? List.of("") : rows.subList(0, 6);
        }
        for (String row : rows) {
            if (row.length() > 9) {
                log.warning(layoutPath + ": the row '" + row + "' is longer than 9 slots - the rest is cut off.");
            }
        }

        String filler = yaml.getString(base + "filler-symbol", "#");
        char fillerSymbol = filler == null || filler.isEmpty() ? '#' : filler.charAt(0);

        Map<String, ItemSpec> items = new HashMap<>();
        Map<Character, ItemSpec> bySymbol = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("items");
        for (String name : section == null ? List.<String>of() : section.getKeys(false)) {
            ConfigurationSection item = section.getConfigurationSection(name);
            // An item that cannot be built has warned already and is left out.
            if (item == null || Items.read(item, log, Map.of()) == null) {
                continue;
            }
            ItemSpec spec = new ItemSpec(item, item.getString("action"), log);
            items.put(name, spec);
            String symbol = name.equals("filler") ? String.valueOf(fillerSymbol) : item.getString("symbol", "");
            if (symbol != null && !symbol.isEmpty()) {
                bySymbol.put(symbol.charAt(0), spec);
            }
        }
        return new MenuConfig(yaml.getString(base + "title", ""), new Layout(List.copyOf(rows)),
                fillerSymbol, items, bySymbol);
    }

    public String title() {
        return title;
    }

    public int rows() {
        return layout.rows().size();
    }

    public char fillerSymbol() {
        return fillerSymbol;
    }

    public Layout layout() {
        return layout;
    }

    /** The item of that name in the items section, or {@code null}. */
    public ItemSpec item(String name) {
        return items.get(name);
    }

    /** The click action of the item in that slot, or {@code null}. */
    public String actionAt(int slot) {
        ItemSpec spec = bySymbol.get(layout.at(slot));
        return spec == null ? null : spec.action();
    }

    /**
     * Places each cell's item, built with {@code values}; the cells of {@code contentSymbol} are
     * left to the caller, and cells without an item are emptied.
     */
    public void render(Inventory inventory, Map<String, String> values, char contentSymbol) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            char symbol = layout.at(slot);
            if (symbol != contentSymbol) {
                ItemSpec spec = bySymbol.get(symbol);
                inventory.setItem(slot, spec == null ? null : spec.build(values));
            }
        }
    }
}
