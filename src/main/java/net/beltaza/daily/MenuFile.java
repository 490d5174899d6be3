/*
 * Reads the calendar menu file once at construction: the shared chrome through MenuConfig, the
 * content symbol and the slots it marks, a look for each day state, the day-as-amount switch and
 * the two auto-description line templates. Bad or missing entries log a warning and fall back to
 * defaults rather than failing. All values are fixed after construction, and the getters hand them
 * to the menu and the plugin.
 */
package net.beltaza.daily;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.daily.lib.config.ConfigFile;
import net.beltaza.daily.lib.gui.MenuConfig;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * {@code menu-daily.yml}: the calendar menu.
 *
 * <p>The chrome - title, layout, items, click actions and filler - comes from
 * {@link MenuConfig}. The content symbol marks the slots the days are drawn
 * into, and {@code days.<state>} holds the look of a day in each state.
 */
public final class MenuFile {

    /** The states a day can be in. */
    enum State {
        /** Already claimed */
        CLAIMED,
        /** Claimable now */
        READY,
        /** The next day to claim */
        NEXT,
        /** Not claimable yet */
        LOCKED
    }

    /**
     * The look of a day in one state. A {@code null} material means the day's
     * own icon is used.
     */
    record Decor(Material material, String name, List<String> lore, boolean glow) {
    }

    /**
     * Holds the fixed values read once in the constructor; nothing changes them afterwards.
     */
    private final MenuConfig config;
    private final char contentSymbol;
    private final List<Integer> contentSlots;

    private final Map<State, Decor> decor = new EnumMap<>(State.class);

    private final boolean dayAsAmount;
    private final String moneyLine;
    private final String itemLine;

    public MenuFile(Plugin plugin, String file) {
        YamlConfiguration yaml = new ConfigFile(plugin, file).load(true, "items").yaml();

        // The shared chrome: title, layout, items, click actions.
        this.config = MenuConfig.load(yaml, "menu.layout", plugin.getLogger());

        String symbol = yaml.getString("menu.content-symbol", "o");
        // Only the first character of the setting is used; a missing or empty value falls back to
        // 'o'.
        this.contentSymbol = symbol == null || symbol.isEmpty() ? 'o' : symbol.charAt(0);
        // Copied so the slot list handed out by contentSlots cannot be changed by callers.
        this.contentSlots = List.copyOf(config.layout().slotsOf(contentSymbol));

        this.dayAsAmount = yaml.getBoolean("menu.day-as-amount", true);

        for (State state : State.values()) {
            // Each state is read from its lowercased name, so READY comes from days.ready; every
            // state always gets an entry.
            String path = "days." + state.name().toLowerCase(Locale.ROOT);
            decor.put(state, readDecor(yaml.getConfigurationSection(path), path, plugin));
        }

        // Used when a setting is missing; the money and item lines are filled by placeholders
        // elsewhere.
        this.moneyLine = yaml.getString("auto-description.money", "&#6BFF00$%money%");
        this.itemLine = yaml.getString("auto-description.item", "&f%amount%x %item%");

        // Only warns: the menu still opens, but DailyMenu.draw places no days.
        if (contentSlots.isEmpty()) {
            plugin.getLogger().warning(file + ": the layout has no '" + contentSymbol
                    + "' slots, so the calendar shows no days. Put the content symbol in the layout.");
        }
        // Only warns; the two symbols are allowed to share a character.
        if (contentSymbol == config.fillerSymbol()) {
            plugin.getLogger().warning(file + ": menu.content-symbol is the same character as "
                    + "menu.filler-symbol, so the whole background is calendar space.");
        }
    }

    private static Decor readDecor(ConfigurationSection section, String path, Plugin plugin) {
        if (section == null) {
            // A missing section is not a startup failure - it falls back to
            // a plain default look.
            return new Decor(null, "&f&lDAY %day%", List.of("%description%"), false);
        }
        Material material = null;
        String raw = section.getString("material", "");
        if (raw != null && !raw.isBlank()) {
            // Uppercased before lookup so lowercase material names in the file still match.
            material = Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
            // Names that are unknown, not items, or air fall back to null, the day's own icon,
            // with a warning instead of a failure.
            if (material == null || !material.isItem() || material.isAir()) {
                plugin.getLogger().warning("menu-daily.yml " + path + ": material '"
                        + raw + "' is not an item - the day's own icon is used instead.");
                material = null;
            }
        }
        return new Decor(material,
                section.getString("name", ""),
                List.copyOf(section.getStringList("lore")),
                section.getBoolean("glow", false));
    }

    /** The shared menu chrome: layout, items, click actions. */
    public MenuConfig config() {
        return config;
    }

    /** The cells the days are drawn into. */
    public List<Integer> contentSlots() {
        return contentSlots;
    }

    public String title() {
        return config.title();
    }

    public int rows() {
        return config.rows();
    }

    char contentSymbol() {
        return contentSymbol;
    }

    Decor decor(State state) {
        return decor.get(state);
    }

    boolean dayAsAmount() {
        return dayAsAmount;
    }

    String moneyLine() {
        return moneyLine;
    }

    String itemLine() {
        return itemLine;
    }
}
