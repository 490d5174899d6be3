/*
 * Runs a daily reward system: settings are read into volatile fields, the /daily command and the
 * join and quit listeners are registered, and menu icons, chat values and placeholders are all
 * built from a View computed from a player's record and the current time. A claim passes through
 * three steps: claim() marks the player as in flight and asks the store for a fresh record, back()
 * moves the result onto the player's entity thread, and finish() checks eligibility, pays money,
 * saves the new record, gives items and schedules console commands. A reload replaces whole
 * settings objects, so readers copy a field into a local once and work with that snapshot. Results
 * from the store always come back through the Scheduler before a player is touched.
 */
package net.beltaza.daily;

import java.math.BigDecimal;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.beltaza.daily.lib.config.ConfigFile;
import net.beltaza.daily.lib.economy.EconomyHook;
import net.beltaza.daily.lib.gui.Menu;
import net.beltaza.daily.lib.gui.MenuListener;
import net.beltaza.daily.lib.gui.Menus;
import net.beltaza.daily.lib.platform.Players;
import net.beltaza.daily.lib.platform.Scheduler;
import net.beltaza.daily.lib.sound.Sounds;
import net.beltaza.daily.lib.storage.StorageFactory;
import net.beltaza.daily.lib.text.Placeholders;
import net.beltaza.daily.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * SKDaily - daily rewards.
 *
 * <p>This class reads the configuration, answers the command, does the giving out and decides
 * when a claim is allowed. Where everything else lives:
 *
 * <ul>
 *   <li>{@code Period} - when one day ends and the next begins;
 *   <li>{@code Rewards} - what a day pays out;
 *   <li>{@code DailyRecord} and the stores - what each player has claimed;
 *   <li>{@code DailyMenu} and {@code MenuFile} - the GUI and its layout;
 *   <li>{@code Scheduler}, {@code EconomyHook}, {@code Fit} - Folia, Vault and inventories.
 * </ul>
 */
public final class DailyPlugin extends DailyBase implements CommandExecutor, TabCompleter, Listener {

    /** What bare {@code /daily} opens. */
    enum Opens { MENU, CLAIM, BOTH }

    /** What happens when an item does not fit into the inventory. */
    enum WhenFull { DROP, REFUSE }

    /**
     * Everything the menu and {@code /daily claim} ask about, worked out once.
     *
     * @param available    whether {@code /daily claim} would pay out right now
     * @param continues    whether that payout continues the streak instead of starting a new one
     * @param streak       the streak as it is displayed right now
     * @param nextStreak   the streak the next claim brings the player to
     * @param nextDay      the day that would be paid out by the next claim
     * @param lastDay      the day of the most recent claim, {@code 0} when a claim is available or there was none
     * @param secondsLeft  seconds until the next claim, {@code 0} when one is possible
     * @param total        lifetime claims
     * @param everClaimed  whether the player has claimed at all
     */
    record View(boolean available, boolean continues, int streak, int nextStreak, int nextDay,
                int lastDay, long secondsLeft, int total, boolean everClaimed) {

        /** The day the menu jumps to when it opens. */
        int focusDay() {
            // The menu opens on the next day when a claim is open or the next day lies past the
            // last claimed day. Otherwise it opens on the last claimed day. With 7 days, looping,
            // and a streak of 7 that cannot be claimed yet, lastDay is dayFor(7) = 7 and nextDay
            // is dayFor(8) = 1, so the menu opens on day 7.
            return available || nextDay > lastDay ? nextDay : lastDay;
        }
    }

    /** Replaceable clock; read only through {@link #now()}. */
    volatile Clock clock = Clock.systemUTC();

    /**
     * Set once in start() and null before that, which is why stop() checks it. /skdaily reload
     * does not rebuild it, so storage settings take effect only on start.
     */
    private DailyStore store;
    /**
     * The volatile fields from here down are replaced whole by applySettings() while other threads
     * may read them, so each new value is seen complete.
     */
    private volatile Rewards rewards;
    private volatile Period period;
    private volatile MenuFile menuFile;
    private volatile TimeText timeText;
    private volatile Sounds sounds;
    /**
     * Lowercased permission mapped to a multiplier that is always above 1, kept in config order.
     */
    private volatile Map<String, Double> bonuses = Map.of();
    private volatile boolean strictBonus = true;
    /**
     * True wraps a streak past the last reward day back to day 1; false keeps paying the last day.
     */
    private volatile boolean loop = true;
    private volatile Opens opens = Opens.MENU;
    private volatile WhenFull whenFull = WhenFull.DROP;
    private volatile boolean reminder = true;
    /**
     * Server ticks at 20 per second; the default of 60 matches the 3-second default of
     * reminder.delay-seconds.
     */
    private volatile long reminderDelayTicks = 60L;

    /**
     * Players whose claim is in flight - somewhere between "are you eligible?" on the storage
     * thread and "done". A double click in the GUI must never pay twice. The stamp makes a claim
     * that vanished expire instead of locking a player out forever.
     */
    private static final long IN_FLIGHT_TIMEOUT_MILLIS = 15_000L;

    /**
     * Maps each player to the System.currentTimeMillis() value at which their claim began.
     * putIfAbsent on this concurrent map is atomic, so only one of two simultaneous claims gets
     * null back and proceeds. Entries leave through back() and onQuit(), and an entry older than
     * the timeout is taken over.
     */
    private final Map<UUID, Long> inFlight = new ConcurrentHashMap<>();

    @Override
    protected void start() {
        // Storage settings are read only here, from the storage section of the main config.
        store = new DailyStore(this, StorageFactory.baue(this,
                config().yaml().getConfigurationSection("storage")));

        // Runs before the listeners and the command are registered, so rewards, period and the
        // other settings are never null when the first event, command or the ready log line reads
        // them.
        applySettings();

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        getServer().getPluginManager().registerEvents(this, this);

        PluginCommand command = getCommand("daily");
        if (command == null) {
            getLogger().warning("Command /daily is missing from plugin.yml.");
        } else {
            command.setExecutor(this);
            command.setTabCompleter(this);

            // Another plugin may own /daily on this server; say so once. /skdaily still
            // reaches this plugin.
            PluginCommand owned = getServer().getPluginCommand("daily");
            // Warns only when the server maps /daily to a command that this plugin does not own.
            if (owned != null && !owns(owned)) {
                getLogger().warning("/daily belongs to " + owned.getPlugin().getName()
                        + " on this server - it registered the same command and loaded first."
                        + " Use /skdaily or /skdaily:daily, which always reach this plugin.");
            }
        }

        // Soft dependency - PlaceholderAPI is optional.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // register() reports whether PlaceholderAPI accepted the expansion; a refusal only
            // logs.
            if (DailyPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skdaily_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // Players already on the server (plugin loaded at /reload) get read in directly.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            // Loaded with a null callback, so players already online get no join reminder; onJoin
            // schedules that through its callback.
            store.joined(player.getUniqueId());
            store.load(player.getUniqueId(), null);
        }

        // rewards.length() is safe here because applySettings() has already run.
        getLogger().info("SKDaily ready - " + rewards.length() + " days, "
                + describePeriod() + (Scheduler.folia() ? ", running on Folia." : "."));
    }

    @Override
    protected void stop() {
        // Close this instance's menus, then let the store finish its pending work.
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
        // Null when start() failed before the store was built.
        if (store != null) {
            store.shutdown();
        }
    }

    private String describePeriod() {
        // Local copy so that mode, reset and zone all come from the same Period even if a reload
        // swaps the field in between.
        Period period = this.period;
        return period.mode() == Period.Mode.ROLLING
                ? "rolling period"
                : "calendar days from " + period.reset() + " " + period.zone();
    }

    // ---------------------------------------------------------------- settings

    /** Reads every other setting, tolerant of broken entries. Runs again on {@code /skdaily reload}. */
    private void applySettings() {
        YamlConfiguration yaml = config().yaml();

        Sounds sound = new Sounds(yaml.getConfigurationSection("sounds"));
        this.sounds = sound;
        // The same Sounds object goes to the menu listener, so menu clicks and chat cues use one
        // reloaded configuration.
        MenuListener.useSounds(this, sound);

        this.timeText = new TimeText(yaml.getConfigurationSection("time-format"));

        // The grace period count lives under streak but is passed into Period, which decides
        // whether a claim continues the streak.
        this.period = Period.read(yaml.getConfigurationSection("period"),
                yaml.getInt("streak.grace-periods", 0), getLogger());

        // Trimmed and lowercased, so " Stay " counts as stay. Any value other than stay, valid or
        // not, ends up as loop through the next line.
        String afterLast = yaml.getString("streak.after-last-day", "loop").trim().toLowerCase(Locale.ROOT);
        if (!afterLast.equals("loop") && !afterLast.equals("stay")) {
            getLogger().warning("streak.after-last-day '" + afterLast + "' is neither loop nor stay - using loop.");
        }
        this.loop = !afterLast.equals("stay");

        String command = yaml.getString("daily-command", "menu").trim().toLowerCase(Locale.ROOT);
        // Unknown values fall back to the menu with a warning, the same result as a missing key.
        this.opens = switch (command) {
            case "claim" -> Opens.CLAIM;
            case "both" -> Opens.BOTH;
            case "menu" -> Opens.MENU;
            default -> {
                getLogger().warning("daily-command '" + command
                        + "' is not menu, claim or both - using menu.");
                yield Opens.MENU;
            }
        };

        String full = yaml.getString("inventory-full", "drop").trim().toLowerCase(Locale.ROOT);
        if (!full.equals("drop") && !full.equals("refuse")) {
            getLogger().warning("inventory-full '" + full + "' is neither drop nor refuse - using drop.");
        }
        // Only refuse selects REFUSE; any other value, including a warned typo, means DROP.
        this.whenFull = full.equals("refuse") ? WhenFull.REFUSE : WhenFull.DROP;

        this.reminder = yaml.getBoolean("reminder.enabled", true);
        // Seconds to ticks, with at least 1 tick: 3 becomes 60, and 0 or a negative value becomes
        // 1.
        this.reminderDelayTicks = Math.max(1L, yaml.getLong("reminder.delay-seconds", 3L) * 20L);

        this.bonuses = readBonuses(yaml.getConfigurationSection("bonus.permissions"));
        this.strictBonus = yaml.getBoolean("bonus.strict-permission-check", true);

        // Rewards and the menu layout are loaded last, from their own files. A reload builds new
        // objects for both, which is why open menus are closed afterwards.
        this.rewards = Rewards.read(
                ConfigFile.shared(this, "rewards.yml").load(false).yaml(), getLogger());
        this.menuFile = new MenuFile(this, "menu-daily.yml");
    }

    /**
     * Reads {@code bonus.permissions}.
     *
     * <p>A key without a dot, such as {@code vip: 2}, is taken as a short name and completed to
     * {@code skdaily.bonus.vip}.
     */
    private Map<String, Double> readBonuses(ConfigurationSection section) {
        Map<String, Double> result = new LinkedHashMap<>();
        if (section == null) {
            return result;
        }
        // getKeys(true) walks nested sections, so a nested entry arrives as a dotted path. Section
        // nodes are skipped and only leaf values are read.
        for (String key : section.getKeys(true)) {
            if (section.isConfigurationSection(key)) {
                continue;
            }
            // A missing or non-numeric value yields 1.0, which the check below rejects with a
            // warning.
            double multiplier = section.getDouble(key, 1.0);
            // A key such as vip becomes skdaily.bonus.vip; a key that already contains a dot is
            // kept as written. Both are lowercased.
            String permission = (key.contains(".") ? key : "skdaily.bonus." + key).toLowerCase(Locale.ROOT);

            // NaN passes the <= 1.0 test because every comparison with NaN is false, so isFinite
            // is what catches it; infinity is caught there too.
            if (multiplier <= 1.0 || !Double.isFinite(multiplier)) {
                getLogger().warning("bonus.permissions." + key + " is " + multiplier
                        + " - a multiplier of 1 or less never wins, so it is ignored.");
                continue;
            }
            result.put(permission, multiplier);
        }
        return result;
    }

    // ----------------------------------------------------------------- helpers

    Rewards rewards() {
        return rewards;
    }

    MenuFile menuFile() {
        return menuFile;
    }

    /** Now, from the injected clock. */
    long now() {
        return clock.millis();
    }

    /** Plays one of the configured cues, if sounds are loaded. */
    void sound(Player player, String key) {
        Sounds sounds = this.sounds;
        if (sounds != null) {
            sounds.play(player, key);
        }
    }

    /** Day N of the streak, wrapped into the rewards when that is allowed. */
    int dayFor(int streak) {
        // With 7 days and a streak of 9, looping gives ((9 - 1) % 7) + 1 = 2, and stay gives
        // min(9, 7) = 7. A streak of 0 or an empty reward list gives 0, which no reward day
        // matches.
        int days = rewards.length();
        if (days <= 0 || streak <= 0) {
            return 0;
        }
        return loop ? ((streak - 1) % days) + 1 : Math.min(streak, days);
    }

    /** Recomputes everything the menu and {@code /daily claim} ask about. */
    View view(DailyRecord record, long now) {
        // One Period snapshot, so available, continues and nextOpen are all judged against the
        // same settings.
        Period period = this.period;
        boolean available = period.available(record, now);
        boolean continues = period.continues(record, now);

        // When a claim is open and continues, the next claim raises the streak by one. When it is
        // open but the streak broke, the display drops to 0 and the next claim restarts at 1. When
        // no claim is open, the stored streak is shown and the next claim adds one.
        int nextStreak = !available ? record.streak() + 1
                : continues ? record.streak() + 1 : 1;
        int streak = !available ? record.streak()
                : continues ? record.streak() : 0;

        // Seconds left are rounded up, so 1500 ms shows as 2 and 1 ms as 1, and are clamped at 0.
        // lastDay is filled only while waiting after at least one streak day.
        return new View(available, continues,
                streak, nextStreak, dayFor(nextStreak),
                !available && record.streak() > 0 ? dayFor(record.streak()) : 0,
                available ? 0L : Math.max(0L, (period.nextOpen(record, now) - now + 999L) / 1000L),
                record.total(), record.everClaimed());
    }

    /** The view of the cached record (or of an empty one), relative to now. */
    View viewOf(Player player) {
        // Players whose record is not cached yet are shown as if they had never claimed.
        DailyRecord record = store.cached(player.getUniqueId());
        return view(record == null ? DailyRecord.EMPTY : record, now());
    }

    /** How a day shows in the menu. */
    MenuFile.State state(View view, int day) {
        // While a claim is open, with nextDay 3: days 1 and 2 are CLAIMED, day 3 is READY and
        // later days are LOCKED.
        if (view.available()) {
            if (day < view.nextDay()) {
                return MenuFile.State.CLAIMED;
            }
            return day == view.nextDay() ? MenuFile.State.READY : MenuFile.State.LOCKED;
        }
        // While waiting, the lastDay check comes first. After a wrap, with lastDay 7 and nextDay
        // 1, every day up to 7 shows CLAIMED rather than day 1 showing NEXT.
        if (day <= view.lastDay()) {
            return MenuFile.State.CLAIMED;
        }
        return day == view.nextDay() ? MenuFile.State.NEXT : MenuFile.State.LOCKED;
    }

    /** The countdown as text - {@code {time}} wherever it is written. */
    String timeLeft(View view) {
        // Ready shows the configured time-ready text instead of a zero countdown.
        return view.available() ? text("time-ready", Map.of()) : timeText.format(view.secondsLeft());
    }

    /** The placeholders shared by chat messages and menu texts. */
    Map<String, String> values(Player player, View view) {
        // A new mutable map on every call, so dayIcon() and finish() can overwrite day, streak,
        // total and add money or uuid without affecting other callers.
        Map<String, String> values = new HashMap<>();
        String left = timeLeft(view);

        values.put("player", player.getName());
        values.put("day", String.valueOf(view.nextDay()));
        values.put("streak", String.valueOf(view.streak()));
        values.put("total", String.valueOf(view.total()));
        values.put("days", String.valueOf(rewards.length()));
        values.put("time", left);
        // {next} is the same text as {time}, so both placeholders can be written in the config.
        values.put("next", left);
        values.put("status", view.available() ? text("status-ready", Map.of())
                : text("status-waiting", Map.of("time", left)));
        return values;
    }

    /** What a day pays, bonus included. */
    double moneyFor(Player player, Rewards.Day day) {
        // Day money times the bonus, floored to cents: 3.33 × 1.5 = 4.995 becomes floor(499.5) /
        // 100 = 4.99. The 1e-6 keeps 2.3 × 100, which is 229.99999999999997 in double, from
        // flooring to 2.29. A null day or non-positive money returns 0.
        if (day == null || day.money() <= 0) {
            return 0;
        }
        // Rounded down to cents, so the bonus never pays more than configured.
        return Math.floor(day.money() * multiplier(player) * 100 + 1e-6) / 100;
    }

    /** The highest multiplier the player is owed; players without a bonus get 1. */
    double multiplier(Player player) {
        // Only entries above the current best trigger a permission check, so the result is the
        // largest multiplier the player holds, or 1.
        double best = 1;
        for (Map.Entry<String, Double> bonus : bonuses.entrySet()) {
            if (bonus.getValue() > best && hasBonus(player, bonus.getKey())) {
                best = bonus.getValue();
            }
        }
        return best;
    }

    private boolean hasBonus(Player player, String permission) {
        // In strict mode the permission must be set explicitly; a default grant does not count.
        if (strictBonus && !player.isPermissionSet(permission)) {
            return false;
        }
        // Outside strict mode, any grant that hasPermission reports counts, including default
        // grants.
        return player.hasPermission(permission);
    }

    // ----------------------------------------------------------------- the GUI

    /** One day's icon - by request in the amount slot, with the "what I win" list in the lore. */
    ItemStack dayIcon(Player player, MenuFile file, int day, MenuFile.State state, View view) {
        // Null when the rewards define nothing for this day; the icon and description handle that
        // case.
        Rewards.Day reward = rewards.day(day);
        MenuFile.Decor style = file.decor(state);

        // A material set for the state in the menu file wins, then the reward's own icon, then a
        // chest when no reward exists.
        Material material = style.material() != null ? style.material()
                : reward == null ? Material.CHEST : reward.icon();
        // With dayAsAmount, day 5 shows 5 items and day 80 shows 64 for a 64-stack material. A
        // material that stacks to 1 always shows 1.
        int amount = file.dayAsAmount() ? Math.max(1, Math.min(day, material.getMaxStackSize())) : 1;
        ItemStack icon = new ItemStack(material, amount);

        ItemMeta meta = icon.getItemMeta();
        // An item without meta is returned as is, without the name, lore or displayOnly wrapping.
        if (meta == null) {
            return icon;
        }

        // The shared values describe the next claim, so day is overwritten with this icon's own
        // day and money with this day's bonus-adjusted amount.
        Map<String, String> values = values(player, view);
        double money = moneyFor(player, reward);
        values.put("day", String.valueOf(day));
        values.put("money", EconomyHook.format(money));

        if (!style.name().isEmpty()) {
            meta.setDisplayName(Text.item(Placeholders.imMenue(Text.apply(style.name(), values))));
        }

        List<String> lore = new ArrayList<>();
        for (String line : style.lore()) {
            // A lore line that is exactly %description% after trimming is replaced by the whole
            // description, which can be several lines or none.
            if (line.trim().equals("%description%")) {
                lore.addAll(description(player, file, reward, money, values));
            } else {
                lore.add(Text.apply(line, values));
            }
        }
        if (!lore.isEmpty()) {
            meta.setLore(Text.lore(Placeholders.imMenue(lore)));
        }
        if (style.glow()) {
            // The glow comes from an enchantment that the flags on the next line hide.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);

        icon.setItemMeta(meta);
        return Menu.displayOnly(icon);
    }

    /** The lore lines of a reward - written by hand wherever the config says so, otherwise auto-generated. */
    private List<String> description(Player player, MenuFile file, Rewards.Day day, double money,
                                     Map<String, String> values) {
        List<String> lines = new ArrayList<>();
        if (day == null) {
            return lines;
        }

        // A handwritten description replaces the generated lines completely, including the money
        // line.
        if (!day.description().isEmpty()) {
            for (String line : day.description()) {
                lines.add(Text.apply(line, values));
            }
            return lines;
        }

        if (money > 0) {
            lines.add(Text.apply(file.moneyLine(), Map.of("money", EconomyHook.format(money))));
        }
        // Items are resolved through the same rewards.items() call that a claim uses, with the
        // icon's values, so the listing matches what would be given.
        for (ItemStack item : rewards.items(day, values, getLogger())) {
            lines.add(Text.apply(file.itemLine(), Map.of(
                    "amount", String.valueOf(item.getAmount()),
                    "item", itemName(item))));
        }
        return lines;
    }

    /** An item's name for listings - the custom name wins, otherwise the material name in title case. */
    static String itemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        StringBuilder name = new StringBuilder();
        // DIAMOND_SWORD becomes "Diamond Sword". Empty pieces from doubled underscores are
        // skipped, so no double spaces appear.
        for (String word : item.getType().name().toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    // ------------------------------------------------------------ placeholders
    //
    // The expansion itself is DailyPlaceholders, kept in its own class. This is the one call it
    // makes, and it reads the cache only: a placeholder never loads anything.

    String placeholder(OfflinePlayer player, String key) {
        // Keys are matched case-insensitively.
        String request = key.toLowerCase(Locale.ROOT);
        // days needs no player record, so it answers even for unknown or uncached players.
        if (request.equals("days")) {
            return String.valueOf(rewards.length());
        }
        // Keys outside this list return null before any record lookup.
        if (!List.of("available", "status", "streak", "day", "next", "next_seconds", "total").contains(request)) {
            return null;
        }

        // Only the cache is read; a null player or an uncached record yields an empty string,
        // never a load.
        DailyRecord record = player == null ? null : store.cached(player.getUniqueId());
        if (record == null) {
            return "";
        }
        View view = view(record, now());
        return switch (request) {
            case "available" -> String.valueOf(view.available());
            case "status" -> Text.chat(view.available() ? text("status-ready", Map.of())
                    : text("status-waiting", Map.of("time", timeLeft(view))));
            case "streak" -> String.valueOf(view.streak());
            case "day" -> String.valueOf(view.nextDay());
            case "next" -> Text.chat(timeLeft(view));
            case "next_seconds" -> String.valueOf(view.secondsLeft());
            case "total" -> String.valueOf(view.total());
            default -> null;
        };
    }

    // -------------------------------------------------------------- the claim

    /**
     * Tries to pay out the next day. The callback runs after the claim has finished or been
     * refused, so that whoever drew the GUI can redraw it - but not when another claim of the
     * same player is still in flight.
     */
    void claim(Player player, Runnable afterwards) {
        UUID id = player.getUniqueId();

        // Double click / two commands at once: whoever sees a claim in flight leaves quietly.
        long now = System.currentTimeMillis();
        // The first caller gets null and goes on. A second call 200 ms later finds the stamp and
        // returns without running afterwards. A call 20 s after a stamp that was never released
        // overwrites it and goes on.
        Long stamp = inFlight.putIfAbsent(id, now);
        if (stamp != null) {
            if (now - stamp < IN_FLIGHT_TIMEOUT_MILLIS) {
                return;
            }
            inFlight.put(id, now);
        }

        // With no reward days, the stamp is released here because back() is never reached, and
        // afterwards still runs so the menu can redraw.
        if (rewards.length() <= 0) {
            inFlight.remove(id);
            message(player, "no-rewards");
            sound(player, "deny");
            if (afterwards != null) {
                afterwards.run();
            }
            return;
        }

        // The eligibility decision uses a fresh read from the storage, not the local cache.
        store.fresh(id,
                fresh -> back(player, () -> finish(player, fresh), afterwards),
                error -> back(player, () -> {
                    // Both the success and the error path go through back(), which releases the
                    // stamp and runs afterwards, so an open menu redraws even after a storage
                    // failure.
                    message(player, "storage-error");
                    sound(player, "deny");
                }, afterwards));
    }

    /**
     * Runs the second half of a claim on the entity thread. The stamp is taken out again in
     * both paths - a failed callback that left it behind would lock the player out of the
     * rest of their session.
     */
    private void back(Player player, Runnable work, Runnable afterwards) {
        UUID id = player.getUniqueId();
        try {
            // The stamp is released in finally before afterwards runs, so a redraw or a new claim
            // started from afterwards is not blocked by this claim.
            Scheduler.atEntity(this, player, () -> {
                try {
                    work.run();
                } catch (RuntimeException error) {
                    // Failures in the claim are logged, not rethrown, so afterwards still runs.
                    getLogger().log(Level.SEVERE, "Daily claim of " + player.getName() + " failed", error);
                } finally {
                    inFlight.remove(id);
                }
                if (afterwards != null) {
                    afterwards.run();
                }
            });
        } catch (RuntimeException error) {
            // When scheduling itself throws, the task never runs. The stamp is released here and
            // afterwards is not called.
            inFlight.remove(id);
        }
    }

    /** The second half - everything that must not run before the storage has spoken. */
    private void finish(Player player, DailyStore.Fresh fresh) {
        // A player who left while the storage read ran gets nothing paid or saved; onQuit() has
        // already cleared the stamp.
        if (!player.isOnline()) {
            return;
        }
        UUID id = player.getUniqueId();

        // When store.remember() rejects the fresh record, the claim stops before anything is
        // checked, paid or saved.
        if (!store.remember(id, fresh)) {
            message(player, "try-again");
            sound(player, "deny");
            return;
        }

        DailyRecord record = fresh.record();
        // One timestamp for both the eligibility view and the saved record, so the two agree.
        long now = now();
        View view = view(record, now);
        // Eligibility is judged on the fresh record from storage, not on the cache, so a claim
        // made elsewhere is seen.
        if (!view.available()) {
            message(player, "already-claimed", values(player, view));
            sound(player, "deny");
            return;
        }

        // One snapshot of the rewards for the rest of the claim, so a concurrent reload cannot
        // mix two configurations.
        Rewards rewards = this.rewards;
        // May be null when the rewards define nothing for this day; moneyFor(), items() and
        // runCommands() then contribute nothing.
        Rewards.Day reward = rewards.day(view.nextDay());
        Map<String, String> values = values(player, view);
        // The messages and commands of a claim show the state after it: the next streak and the
        // total plus one.
        values.put("streak", String.valueOf(view.nextStreak()));
        values.put("total", String.valueOf(record.total() + 1));
        values.put("uuid", id.toString());

        // Resolve the items before anything is paid, so a refused claim costs nothing.
        List<ItemStack> items = rewards.items(reward, values, getLogger());
        // Only refuse mode checks space, and only when there are items. A refusal happens before
        // money or saving, so the player can free slots and claim again.
        if (whenFull == WhenFull.REFUSE && !items.isEmpty()
                && !Fit.fits(player.getInventory().getStorageContents(), items)) {
            message(player, "inventory-full", Map.of("slots", String.valueOf(Fit.slotsNeeded(items))));
            sound(player, "deny");
            return;
        }

        // A refused booking aborts the claim before anything is saved or given.
        double money = moneyFor(player, reward);
        // Recomputed only for the bonus message; money above already includes it.
        double multiplier = multiplier(player);
        boolean paid = false;
        // Zero or negative money skips the economy entirely.
        if (money > 0) {
            EconomyHook.Booking booking = economy().credit(player, money);

            // A refused credit returns before anything is saved, so the day stays claimable.
            if (booking.refused()) {
                message(player, "economy-refused",
                        Map.of("day", String.valueOf(view.nextDay()), "reason", booking.reason()));
                sound(player, "deny");
                return;
            }
            // When the credit is not done, the outcome is only logged. The claim goes on and is
            // saved without money, and no money message is sent.
            paid = booking.done();
            if (!paid) {
                // The server admin should notice right away that a reward is not being paid.
                getLogger().warning("Day " + view.nextDay() + " pays " + EconomyHook.format(money) + " but "
                        + (booking.outcome() == EconomyHook.Outcome.NO_ECONOMY
                                ? "no Vault economy is installed"
                                : "that is not an amount") + " - nothing was paid to " + player.getName() + ".");
            }
        }

        // Save, then confirm.
        store.save(id, new DailyRecord(now, view.nextStreak(), record.total() + 1, player.getName()));

        // The record is saved before any message, item or command. The lost-streak message is sent
        // only to players who had claimed before, and shows their old streak.
        if (record.everClaimed() && !view.continues()) {
            message(player, "streak-lost", Map.of("streak", String.valueOf(record.streak())));
        }
        // values carries the post-claim streak and total set above.
        message(player, "claimed", values);
        if (paid) {
            // A bonus of 1.5 shows as "1.5" and 2.0 as "2".
            if (multiplier > 1) {
                // stripTrailingZeros shows 1.5 instead of 1.50.
                message(player, "claimed-money-bonus", Map.of(
                        "money", EconomyHook.format(money),
                        "multiplier", BigDecimal.valueOf(multiplier).stripTrailingZeros().toPlainString()));
            } else {
                message(player, "claimed-money", Map.of("money", EconomyHook.format(money)));
            }
        }
        if (!items.isEmpty()) {
            // The listing is built from the requested amounts before give(), so it stays the same
            // whether items land in the inventory or on the ground.
            List<String> received = new ArrayList<>();
            for (ItemStack item : items) {
                received.add(item.getAmount() + "x " + itemName(item));
            }
            int overflow = give(player, items);
            // Items are joined with "&7, &f", colour codes between the entries.
            message(player, "claimed-items", Map.of("items", String.join("&7, &f", received)));
            if (overflow > 0) {
                message(player, "items-dropped", Map.of("amount", String.valueOf(overflow)));
            }
        }

        // Commands are scheduled last, after the record is saved and items are given.
        runCommands(reward, values);
        sound(player, "claimed");
    }

    /**
     * Hands the items over. Whatever does not fit is dropped at the player's feet. Returns how
     * many items ended up there.
     */
    private int give(Player player, List<ItemStack> items) {
        int overflow = 0;
        for (ItemStack item : items) {
            // Amounts above the max stack size are handed over as full stacks.
            int remaining = item.getAmount();
            // An amount of 100 with a stack size of 64 is handed over as 64 and then 36. The
            // max(1, ...) keeps the loop finite if the stack size reads as 0.
            int stackSize = Math.max(1, item.getMaxStackSize());
            while (remaining > 0) {
                // Each stack is a clone, so the resolved item keeps its amount for the caller.
                ItemStack stack = item.clone();
                stack.setAmount(Math.min(remaining, stackSize));
                remaining -= stack.getAmount();

                // addItem() returns what did not fit. Each leftover is dropped and counted, so
                // refuse mode can still drop items if the inventory changed after the check.
                for (ItemStack leftover : player.getInventory().addItem(stack).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    overflow += leftover.getAmount();
                }
            }
        }
        // Sends the new inventory contents to the client.
        player.updateInventory();
        return overflow;
    }

    /** Runs the day's commands - always as the server console, always on the global thread. */
    private void runCommands(Rewards.Day reward, Map<String, String> values) {
        if (reward == null || reward.commands().isEmpty()) {
            return;
        }
        // Placeholders are filled in now, on the entity thread, into a separate list, so the
        // scheduled task only reads that list and the captured day number.
        List<String> commands = new ArrayList<>();
        for (String command : reward.commands()) {
            commands.add(Text.apply(command, values));
        }
        int day = reward.number();

        Scheduler.global(this, () -> {
            for (String command : commands) {
                try {
                    // A false return is logged as an unknown command; the remaining commands still
                    // run.
                    boolean known = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    if (!known) {
                        getLogger().warning("Day " + day + ": the server did not know the command /" + command);
                    }
                } catch (RuntimeException error) {
                    // One failing command is logged and does not stop the ones after it.
                    getLogger().log(Level.WARNING, "Day " + day + ": the command /" + command
                            + " failed", error);
                }
            }
        });
    }

    // --------------------------------------------------------------- reminder

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // joined() is called before load(), as it is for players already online in start().
        store.joined(id);
        // The reminder is scheduled only once the record has been loaded.
        store.load(id, fresh -> {
            // The reminder setting is read when the load completes, not at join time, so a reload
            // in between is respected.
            if (!reminder) {
                return;
            }
            // The delay runs on the global thread, the message itself on the entity thread.
            Scheduler.later(this, () -> Scheduler.atEntity(this, player, () -> remind(player)),
                    reminderDelayTicks);
        });
    }

    /**
     * Reminder on join: a clickable line that runs {@code /daily}; nothing is opened or paid
     * out automatically.
     */
    private void remind(Player player) {
        // Everything is checked again at delivery: the player may have left, lost the permission,
        // or reloaded into a config with no days.
        if (!reminder || !player.isOnline() || !player.hasPermission("skdaily.use")
                || rewards.length() <= 0) {
            return;
        }

        // Only the cached record is used; without one no reminder is sent.
        DailyRecord record = store.cached(player.getUniqueId());
        if (record == null) {
            return;
        }
        View view = view(record, now());
        if (!view.available()) {
            return;
        }

        String line = text("reminder", values(player, view));
        // An empty reminder text silences the line while the setting stays enabled.
        if (line.isEmpty()) {
            return;
        }
        Text.sendClickable(player, prefix() + line, "/daily", text("reminder-hover", values(player, view)));
        sound(player, "reminder");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // The stamp is cleared on quit, so a claim cut short by leaving cannot block the next
        // session; finish() already ignores offline players.
        store.quit(id);
        inFlight.remove(id);
    }

    // --------------------------------------------------------------- commands

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments gives "", which the switch treats as bare /daily.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                if (!sender.hasPermission("skdaily.admin")) {
                    message(sender, "no-permission");
                    return true;
                }
                // The config file is read again before applySettings() builds new settings objects
                // from it.
                reloadConfigFile();
                applySettings();
                // Close this plugin's open menus so none keeps working with the old settings.
                Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
                // The reply reports the day count of the newly loaded rewards.
                message(sender, "reloaded", Map.of("days", String.valueOf(rewards.length())));
            }
            case "reset" -> {
                if (!sender.hasPermission("skdaily.admin")) {
                    message(sender, "no-permission");
                    return true;
                }
                if (args.length < 2) {
                    message(sender, "reset-usage");
                    return true;
                }
                reset(sender, args[1]);
            }
            case "claim", "" -> {
                if (!(sender instanceof Player player)) {
                    // The console gets a different hint for bare /daily than for /daily claim.
                    message(sender, sub.isEmpty() ? "usage-console" : "players-only");
                    return true;
                }
                if (!player.hasPermission("skdaily.use")) {
                    message(player, "no-permission");
                    return true;
                }
                // "claim" is always the direct path; bare /daily follows daily-command.
                if (sub.equals("claim")) {
                    // A direct claim passes no callback, so nothing is redrawn or opened
                    // afterwards.
                    claim(player, null);
                } else {
                    dailyCommand(player);
                }
            }
            default -> {
                message(sender, "usage");
                if (sender.hasPermission("skdaily.admin")) {
                    message(sender, "usage-admin");
                }
            }
        }
        // Always true, so Bukkit never prints the plugin.yml usage text; every branch sends its
        // own message.
        return true;
    }

    /** Bare {@code /daily} - follows {@code daily-command} from the configuration. */
    private void dailyCommand(Player player) {
        switch (opens) {
            case MENU -> openMenu(player);

            case CLAIM -> claim(player, null);

            case BOTH -> {
                // When the cached record already shows no claim is possible, only the menu
                // opens. Otherwise the claim is tried first and the menu opens afterwards.
                DailyRecord cached = store.cached(player.getUniqueId());
                // The cached record is read without loading. With no cache the claim is tried, and
                // the menu still opens through the callback.
                if (cached != null && !period.available(cached, now())) {
                    openMenu(player);
                } else {
                    claim(player, () -> openMenu(player));
                }
            }
        }
    }

    void openMenu(Player player) {
        // Open at once when a record is cached; otherwise load it first.
        if (store.cached(player.getUniqueId()) != null) {
            showMenu(player);
            return;
        }
        // The menu is shown only after the load, on the player's entity thread, so DailyMenu
        // always finds a cached record.
        store.load(player.getUniqueId(), record -> Scheduler.atEntity(this, player, () -> showMenu(player)));
    }

    private void showMenu(Player player) {
        // Covers a player who left while the record was loading.
        if (!player.isOnline()) {
            return;
        }
        sound(player, "menu-open");
        new DailyMenu(player, this).open();
    }

    // ------------------------------------------------------------------ reset

    private void reset(CommandSender sender, String arg) {
        // A name of an online player is resolved right away; everything else is treated as a
        // UUID or looked up by name in the storage.
        Player exact = Bukkit.getPlayerExact(arg);
        // An online player's exact name wins over UUID parsing and the storage lookup.
        if (exact != null) {
            doReset(sender, exact.getUniqueId(), exact.getName());
            return;
        }
        try {
            // On success, the UUID text itself is what the confirmation shows.
            doReset(sender, UUID.fromString(arg), arg);
        } catch (IllegalArgumentException notAnUuid) {
            // The storage lookup answers with null for an unknown name; the reply goes back
            // through reply() to a thread that can message the sender.
            store.findByName(arg, uuid -> reply(sender, () -> {
                if (uuid == null) {
                    message(sender, "reset-unknown", Map.of("player", arg));
                } else {
                    doReset(sender, uuid, arg);
                }
            }));
        }
    }

    private void doReset(CommandSender sender, UUID uuid, String shown) {
        // The confirmation is sent only after the store reports the reset done.
        store.reset(uuid, () -> reply(sender, () -> message(sender, "reset-done", Map.of("player", shown))));
    }

    /** Sends a result back to the command sender on the thread that is allowed to deliver it. */
    private void reply(CommandSender sender, Runnable task) {
        // Players are messaged on their entity thread, everyone else such as the console on the
        // global thread.
        if (sender instanceof Player player) {
            Scheduler.atEntity(this, player, task);
        } else {
            Scheduler.global(this, task);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        boolean admin = sender.hasPermission("skdaily.admin");
        if (args.length == 1) {
            // Non-admins are offered only claim; reset and reload appear only for skdaily.admin.
            return startingWith(admin ? List.of("claim", "reset", "reload") : List.of("claim"), args[0]);
        }
        if (args.length == 2 && admin && args[0].equalsIgnoreCase("reset")) {
            // Names come from Players.visibleNames() for the sender.
            return startingWith(Players.visibleNames(sender), args[1]);
        }
        return List.of();
    }

    private static List<String> startingWith(List<String> candidates, String typed) {
        // The match ignores case, keeps the candidate's own spelling, and an empty argument
        // matches every candidate.
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                result.add(candidate);
            }
        }
        return result;
    }
}
