/*
 * Reads the day-by-day rewards from a YAML section once, turns them into immutable Day records in
 * a map ordered by day number, and serves them by number afterwards. read checks each key under
 * days and hands each valid day to readDay. readDay cleans the money, keeps only the item sections
 * that Items.read can build, strips leading slashes from commands and settles the icon. Item
 * sections are stored unbuilt, and items builds them again for each player with that player's
 * placeholders. length is the highest day read, so a streak can run through days with no entry,
 * for which day returns null.
 */
package net.beltaza.daily;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import net.beltaza.daily.lib.item.Items;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * What {@code rewards.yml} promises on each day of the streak.
 *
 * <p>A day pays money, items and commands. Its menu icon is decided once
 * while reading: the configured icon, else the first reward item that can
 * be built, else a sunflower for a money day or a chest otherwise.
 */
final class Rewards {

    /** One card of the calendar. */
    record Day(
            int number,
            double money,
            Material icon,
            List<String> description,
            List<ConfigurationSection> items,
            List<String> commands
    ) {

        /** True when this day pays no money, no items and no commands. */
        boolean empty() {
            // Money is never NaN or negative here, because readDay has already replaced such
            // values with 0.
            return money <= 0 && items.isEmpty() && commands.isEmpty();
        }
    }

    /**
     * Holds only the days that were configured and valid. Gaps below length are absent keys, not
     * empty Day entries.
     */
    private final Map<Integer, Day> days;

    /**
     * The highest day number in {@code rewards.days}. Days missing below it
     * still count in the streak but give nothing.
     */
    private final int length;

    private Rewards(Map<Integer, Day> days, int length) {
        this.days = days;
        this.length = length;
    }

    /**
     * Reads {@code rewards.yml}. Keys that are not day numbers or lie outside
     * 1-365 are skipped with a warning.
     */
    static Rewards read(ConfigurationSection root, Logger log) {
        // A TreeMap keeps the days sorted by number. If both "7" and "07" are keys, they parse to
        // the same day, and the one read later replaces the earlier.
        Map<Integer, Day> days = new TreeMap<>();
        // A null root is handled like a missing days section: the result has no days and a length
        // of 0.
        ConfigurationSection section = root == null ? null : root.getConfigurationSection("days");
        if (section == null) {
            log.warning("rewards.yml has no `days:` section - there is nothing to claim.");
            return new Rewards(days, 0);
        }

        for (String key : section.getKeys(false)) {
            int number;
            try {
                // The key is trimmed first, so " 7" is accepted as day 7.
                number = Integer.parseInt(key.trim());
            } catch (NumberFormatException notADay) {
                log.warning("rewards.yml: days." + key + " is not a day number - skipped.");
                continue;
            }
            if (number < 1 || number > 365) {
                log.warning("rewards.yml: day " + number + " is outside 1-365 - skipped.");
                continue;
            }
            ConfigurationSection day = section.getConfigurationSection(key);
            // A day key that holds a plain value instead of a section, such as "3: 100", is
            // skipped without a warning.
            if (day == null) continue;
            days.put(number, readDay(number, day, log));
        }

        // With days 1, 2 and 5 configured, length is 5, and the loop below warns about days 3 and
        // 4.
        int length = days.isEmpty() ? 0 : Collections.max(days.keySet());
        for (int d = 1; d <= length; d++) {
            if (!days.containsKey(d)) {
                log.warning("rewards.yml: day " + d + " is missing - it counts in the streak but gives nothing.");
            }
        }
        return new Rewards(days, length);
    }

    private static Day readDay(int number, ConfigurationSection day, Logger log) {
        String where = "rewards.yml day " + number;

        double money = day.getDouble("money", 0);
        // The negated comparison also catches NaN, since NaN >= 0 is false. Infinity passes that
        // test but fails isFinite. Both, like any negative amount, become 0.
        if (!(money >= 0) || !Double.isFinite(money)) {
            log.warning(where + ": money " + money + " is not an amount - this day pays nothing.");
            money = 0;
        }

        List<ConfigurationSection> items = new ArrayList<>();
        // Items may be a list of maps or a section of named item sections.
        if (day.isList("items")) {
            // The counter names each detached section, so the third map in day 4's list becomes
            // "day4-item3".
            int i = 0;
            for (Map<?, ?> raw : day.getMapList("items")) {
                // Each list entry becomes a detached section, so it goes
                // through the same item reader as a section entry.
                MemoryConfiguration holder = new MemoryConfiguration();
                i++;
                // Each entry gets its own fresh MemoryConfiguration as its root, so entries never
                // share keys.
                items.add(holder.createSection("day" + number + "-item" + i, raw));
            }
        } else if (day.isConfigurationSection("items")) {
            ConfigurationSection section = day.getConfigurationSection("items");
            for (String key : section.getKeys(false)) {
                ConfigurationSection item = section.getConfigurationSection(key);
                if (item != null) items.add(item);
            }
        }

        // Only items that can actually be built are kept.
        List<ConfigurationSection> payable = new ArrayList<>();
        for (ConfigurationSection item : items) {
            // This build uses no placeholders and serves only as a check. It decides which
            // sections are kept and later built again per player in items.
            if (Items.read(item, log, Map.of()) != null) payable.add(item);
        }

        List<String> commands = new ArrayList<>();
        for (String command : day.getStringList("commands")) {
            if (command == null || command.isBlank()) continue;
            String trimmed = command.trim();
            // Only one leading slash is removed, so "//say hi" is stored as "/say hi".
            commands.add(trimmed.startsWith("/") ? trimmed.substring(1) : trimmed);
        }

        Material icon = null;
        String named = day.getString("icon", "");
        if (named != null && !named.isBlank()) {
            // The name is trimmed and upper-cased before matching, so " diamond " finds DIAMOND.
            icon = Material.matchMaterial(named.trim().toUpperCase(Locale.ROOT));
            // A name that matches a block with no item form, or air, is treated like an unknown
            // name.
            if (icon == null || !icon.isItem() || icon.isAir()) {
                log.warning(where + ": icon '" + named + "' is not an item - using the first reward item.");
                icon = null;
            }
        }
        if (icon == null && !payable.isEmpty()) {
            // The first kept item is built once more, without placeholders, only to read its type.
            ItemStack first = Items.read(payable.get(0), log, Map.of());
            icon = first == null ? null : first.getType();
        }
        if (icon == null) {
            // A day with neither a usable icon nor any buildable item shows a sunflower when it
            // pays money and a chest otherwise.
            icon = money > 0 ? Material.SUNFLOWER : Material.CHEST;
        }

        // All lists are copied into unmodifiable lists, so a Day cannot be changed after it is
        // read. The description is taken exactly as configured.
        return new Day(number, money, icon,
                List.copyOf(day.getStringList("description")), List.copyOf(payable), List.copyOf(commands));
    }

    /** The highest configured day number. */
    int length() {
        return length;
    }

    /** The card for this day, or {@code null} when the day is not configured. */
    Day day(int number) {
        // This returns null both for gaps below length and for any number outside the configured
        // days.
        return days.get(number);
    }

    /** The items of this day, built for one player. */
    List<ItemStack> items(Day day, Map<String, String> placeholders, Logger log) {
        List<ItemStack> built = new ArrayList<>();
        // A null day gives a new empty list, which the caller may add to.
        if (day == null) return built;
        for (ConfigurationSection section : day.items()) {
            // Each call builds fresh stacks with this player's placeholders. An item that fails to
            // build with these values is left out, without failing the rest.
            ItemStack stack = Items.read(section, log, placeholders);
            if (stack != null) built.add(stack);
        }
        return built;
    }
}
