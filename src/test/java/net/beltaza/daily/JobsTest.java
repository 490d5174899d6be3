/*
 * One test for each job of the plugin, run through the console host as a player or admin would.
 */
package net.beltaza.daily;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exercises each job of the plugin through the console host's typed lines, as a player, an op or
 * the console would. Before each test, the clock is fixed at 10:00 UTC and Alice joins; after each
 * test, the host stops. Started.type runs the server ticks and the store's worker until both are
 * idle. Assertions then read what each player saw, what was logged and what the data folder holds.
 * The outcomes checked include the files written on start, menus, claims, the daily countdown,
 * resets, reloads, tab completion, join reminders, placeholders, streaks and records surviving a
 * restart.
 */
class JobsTest {

    /**
     * One calendar day; with the calendar mode and Berlin zone logged at start, each later(DAY)
     * opens the next claim.
     */
    private static final Duration DAY = Duration.ofDays(1);

    @TempDir
    File root;
    Started s;

    @BeforeEach
    void start() throws Exception {
        s = new Started(root);
        s.at("2026-03-10T10:00:00Z");       // 11:00 in Berlin; the day ends in 13 hours
        s.type("join Alice");
    }

    @AfterEach
    void stop() {
        s.host.stop();
    }

    @Test
    void startWritesTheFilesAndStopClosesMenusAndKeepsTheRecords() throws Exception {
        for (String file : List.of("config.yml", "lang/EN/settings.yml", "lang/EN/menu-daily.yml", "rewards.yml")) {
            assertTrue(new File(s.folder, file).isFile(), file);
        }
        // These lines show that the economy and PlaceholderAPI hooks were found and that seven
        // reward days were read from rewards.yml.
        s.logged("Economy hooked: MemoryEconomy");
        s.logged("PlaceholderAPI hooked");
        s.logged("SKDaily ready - 7 days, calendar days from 00:00 Europe/Berlin.");
        s.logged("SKDaily v1.0.0 started.");
        s.type("cmd Alice daily claim");
        s.type("cmd Alice daily");
        // Stopping while Alice's menu is open must close it and keep her claim in data.yml, where
        // the streak is stored as a quoted string.
        s.host.stop();
        s.saw("Alice", "menu closed");
        assertTrue(s.read("data.yml").contains("streak: '1'"), s.read("data.yml"));
    }

    @Test
    void aStartThatThrowsIsLoggedAndDisablesThePlugin() throws Exception {
        s.host.stop();
        // An unknown storage type makes enabling throw; the plugin must log which file to check,
        // stay disabled and never log its started line.
        s.edit("lang/EN/settings.yml", "type: yaml", "type: cloud");
        Started failed = new Started(root);
        failed.logged("Startup failed - check plugins/SKDaily/lang/EN/settings.yml");
        assertFalse(failed.plugin.isEnabled());
        assertFalse(failed.log.stream().anyMatch(line -> line.contains("started.")));
    }

    @Test
    void bareDailyFollowsTheDailyCommandSetting() throws Exception {
        s.type("cmd Alice daily");
        s.saw("Alice", "menu opens: Daily rewards - streak 0");
        s.type("console daily");
        // The console cannot open a menu, so bare daily answers it with a hint that names the
        // console's reset command.
        assertTrue(s.host.server.getConsoleSender().seen.get(0).contains("From the console: skdaily reset"));
        s.type("perm Bob skdaily.use false");
        s.type("cmd Bob daily");
        s.saw("Bob", "You may not do that.");

        // With both, the claim comes first, so after clearing, Alice's first line is the claim
        // message and the menu opens after it.
        s.edit("lang/EN/settings.yml", "daily-command: menu", "daily-command: both");
        s.type("console daily reload");
        s.seen("Alice").clear();
        s.type("cmd Alice daily");
        assertTrue(s.seen("Alice").get(0).contains("You claimed day 1!"), s.seen("Alice").toString());
        s.saw("Alice", "menu opens");
    }

    @Test
    void claimPaysOncePerDayWithMoneyAndItems() throws Exception {
        s.type("cmd Alice daily claim");
        // Day 1 pays $100 and counts one claim; the second claim on the same day is refused.
        s.saw("Alice", "You claimed day 1! Streak 1, 1 claims in all.");
        s.saw("Alice", "+ $100.00");
        s.type("cmd Alice daily claim");
        // The claim was at 11:00 Berlin time and the day ends at midnight, so the countdown reads
        // 13h 0m.
        s.saw("Alice", "You already claimed today - day 2 opens in 13h 0m.");
        s.later(DAY);
        s.type("cmd Alice daily claim");
        s.saw("Alice", "+ 16x Bread");
        s.type("show Alice");
        // Two days' money, 100 + 150, gives a balance of 250, and the day 2 bread lands in the
        // first slot.
        s.saw("Alice", "balance: 250.0");
        s.saw("Alice", "slot 0: 16x bread");
        s.type("console daily claim");
        assertTrue(s.host.server.getConsoleSender().seen.contains("Daily » Only players can claim."));
    }

    @Test
    void theCalendarShowsEachDayAndClaimsOnAClick() throws Exception {
        s.type("cmd Alice daily");
        // Days 1 to 7 sit in slots 10 to 16, and each icon's amount equals its day number; the
        // open day glows and says to click.
        s.saw("Alice", "slot 10: 1x sunflower \"Day 1 - ready!\" | $100.00 |  | Click to claim. (glowing)");
        s.saw("Alice", "slot 16: 7x gray_stained_glass_pane \"Day 7\" | The big one: | $1000 and an Enchanted Golden Apple");
        s.type("click Alice 12");
        // Slot 12 holds day 3, which is locked, so clicking it plays a refusal sound and claims
        // nothing.
        s.saw("Alice", "sound entity.villager.no");
        s.type("click Alice 10");
        s.saw("Alice", "You claimed day 1!");
        s.type("show Alice");
        s.saw("Alice", "slot 10: 1x lime_stained_glass_pane \"Day 1 - claimed\"");
        // After the click the menu is redrawn: day 1 shows as claimed, and day 2 shows its rewards
        // and the 13h 0m countdown.
        s.saw("Alice", "slot 11: 2x clock \"Day 2 - next\" | $150.00 | 16x Bread |  | Opens in 13h 0m");
        // The click in the menu is cancelled, so no icon can be taken out of it.
        s.saw("Alice", "click on slot 10: cancelled");
        s.type("click Alice 23");
        s.saw("Alice", "menu closed");

        // Past seven days the page turns; cells past the last day show the filler.
        Started.write(s.folder, "rewards.yml", "days:\n" + "  %d: {money: 5}\n".repeat(8).formatted(1, 2, 3, 4, 5, 6, 7, 8));
        // The reload gives eight days of $5, so after claiming days 1 to 7 the eighth day opens on
        // a new page.
        s.type("console daily reload");
        for (int day = 2; day <= 7; day++) {
            s.later(DAY);
            s.type("cmd Alice daily claim");
        }
        s.later(DAY);
        s.type("cmd Alice daily");
        s.saw("Alice", "slot 10: 8x sunflower \"Day 8 - ready!\"");
        // Day 8 is the last day, so the next cell shows the black filler pane instead of a day.
        s.saw("Alice", "slot 11: 1x black_stained_glass_pane");
    }

    @Test
    void resetFindsPlayersOnlineByUuidAndInStorage() throws Exception {
        s.type("cmd Alice daily claim");
        s.type("quit Alice");
        // Bob is no op, so reset is refused before any lookup is made.
        s.type("cmd Bob daily reset Alice");
        s.saw("Bob", "You may not do that.");
        s.type("op Bob");
        s.type("cmd Bob daily reset");
        s.saw("Bob", "Usage: /skdaily reset <player>");
        s.type("cmd Bob daily reset nobody");
        s.saw("Bob", "There is no daily record of nobody.");
        // The lowercase name finds Alice after she quit, so the name lookup ignores case and also
        // reaches records in storage.
        s.type("cmd Bob skdaily reset alice");
        s.saw("Bob", "The daily record of alice was reset.");
        s.type("join Alice");
        s.type("cmd Alice daily claim");
        s.type("cmd Bob daily reset Alice");
        // While Alice is online, her UUID works as well and the reply names the UUID as typed.
        s.type("cmd Bob daily reset " + s.host.player("Alice").getUniqueId());
        s.saw("Bob", "The daily record of " + s.host.player("Alice").getUniqueId() + " was reset.");
        s.type("cmd Alice daily claim");
        // Day 1 is claimed three times: the first claim, the claim after the reset by name, and
        // the claim after the reset by UUID.
        assertEquals(3, s.seen("Alice").stream().filter(line -> line.contains("You claimed day 1!")).count());
    }

    @Test
    void reloadReadsTheThreeFilesAgainAndClosesMenus() throws Exception {
        s.type("cmd Alice daily");
        s.edit("lang/EN/settings.yml", "prefix: \"&6&lDaily", "prefix: \"&6&lBonus");
        s.edit("lang/EN/menu-daily.yml", "&8Daily rewards", "&8Calendar");
        Started.write(s.folder, "rewards.yml", "days:\n  1:\n    money: 5\n  2:\n    money: 6\n");
        // A reload reads settings.yml, menu-daily.yml and rewards.yml again; the console's answer
        // already uses the new prefix and counts two days.
        s.type("console skdaily reload");
        assertTrue(s.host.server.getConsoleSender().seen.contains("Bonus » Reloaded - 2 days."));
        // Menus opened before the reload are closed, and the next one opens with the new title.
        s.saw("Alice", "menu closed");
        s.type("cmd Alice daily");
        s.saw("Alice", "menu opens: Calendar - streak 0");
    }

    @Test
    void tabCompletionOffersAdminsMore() throws Exception {
        s.type("tab Alice daily ");
        // A player without admin rights is offered only claim, and reset gets no names.
        s.saw("Alice", "completions: [claim]");
        s.type("tab Alice daily reset ");
        s.saw("Alice", "completions: []");
        s.type("op Alice");
        s.type("join Bob");
        s.type("tab Alice daily re");
        // Admins get reset and reload for the prefix re, and names of online players that start
        // with b, matched without regard to case.
        s.saw("Alice", "completions: [reset, reload]");
        s.type("tab Alice skdaily reset b");
        s.saw("Alice", "completions: [Bob]");
    }

    @Test
    void joiningRemindsOnlyWhileAClaimIsOpen() throws Exception {
        // The first join with an open claim sends a clickable reminder whose hover text shows day
        // 1 and streak 0.
        s.saw("Alice", "Your daily reward is ready - click here or type /daily.  [click: /daily]  [hover: Day 1 is waiting, streak 0]");
        s.type("cmd Alice daily claim");
        s.type("quit Alice");
        s.seen("Alice").clear();
        s.type("join Alice");
        // After today's claim, a new join sends nothing.
        assertTrue(s.seen("Alice").isEmpty(), s.seen("Alice").toString());
        // Switching the reminder off and reloading means even Bob, whose claim is open, is not
        // reminded.
        s.edit("lang/EN/settings.yml", "  enabled: true", "  enabled: false");
        s.type("console daily reload");
        s.type("join Bob");
        assertTrue(s.seen("Bob").isEmpty(), s.seen("Bob").toString());
    }

    @Test
    void placeholdersAnswerAndFillOtherPluginsValuesInMenus() throws Exception {
        s.type("papi Alice %skdaily_days% %skdaily_available% %skdaily_status% %skdaily_next%");
        // Before the first claim, the days count is 7, the claim is available and next reads now.
        s.saw("Alice", "7 true Your daily reward is ready! now");
        s.type("cmd Alice daily claim");
        s.type("papi Alice %skdaily_streak% %skdaily_day% %skdaily_next_seconds% %skdaily_total% %skdaily_next%");
        // After the claim at 11:00, the streak is 1, the next day is 2, and 46800 seconds (13
        // hours) remain until midnight, also shown as 13h 0m.
        s.saw("Alice", "1 2 46800 1 13h 0m");

        // A second expansion registered under shop lets the menu text hold another plugin's
        // placeholder.
        new PlaceholderExpansion() {
            public String getIdentifier() { return "shop"; }

            public String getAuthor() { return "test"; }

            public String getVersion() { return "1"; }

            @Override
            public String onRequest(OfflinePlayer player, String params) { return params + " of " + player.getName(); }
        }.register();
        s.edit("lang/EN/menu-daily.yml", "Claim today's reward", "%shop_coins%");
        s.type("console daily reload");
        s.type("cmd Alice daily");
        // The sunflower in slot 21 replaces the claim text, and with the hook on, %shop_coins% is
        // filled for Alice.
        s.saw("Alice", "slot 21: 1x sunflower \"coins of Alice\"");
        s.edit("config.yml", "placeholderapi: true", "placeholderapi: false");
        s.type("cmd Alice daily");
        // With the placeholderapi setting off, the text is shown raw.
        s.saw("Alice", "slot 21: 1x sunflower \"%shop_coins%\"");
    }

    @Test
    void streaksGrowLoopAndBreak() throws Exception {
        // Claiming on eight days in a row with seven reward days wraps around, so the eighth claim
        // gives day 1 again with streak 8.
        for (int day = 1; day <= 8; day++) {
            s.type("cmd Alice daily claim");
            s.later(DAY);
        }
        // Finishing day 7 runs a console broadcast, which Alice also receives.
        s.saw("Alice", "[CONSOLE] Alice finished a whole week of daily rewards!");
        s.saw("Alice", "You claimed day 1! Streak 8, 8 claims in all.");
        // The loop already moved one day past the last claim, so one more day skips a whole claim
        // day and the streak breaks.
        s.later(DAY);
        s.type("cmd Alice daily claim");
        s.saw("Alice", "Your streak of 8 days is lost - it starts again.");
        // The streak restarts at 1 while the total keeps counting, so the ninth claim shows 9 in
        // all.
        s.saw("Alice", "You claimed day 1! Streak 1, 9 claims in all.");
    }

    @Test
    void recordsSurviveARestart() throws Exception {
        s.type("cmd Alice daily claim");
        s.host.stop();
        // A fresh host on the same folder reads the saved record; at 12:00 UTC, which is 13:00 in
        // Berlin, 11 hours remain until midnight.
        Started again = new Started(root);
        again.at("2026-03-10T12:00:00Z");
        again.type("join Alice");
        again.type("cmd Alice daily claim");
        again.saw("Alice", "You already claimed today - day 2 opens in 11h 0m.");
        again.host.stop();
    }

    @Test
    void unknownSubCommandsShowTheUsage() throws Exception {
        s.type("cmd Alice daily help");
        // Unknown sub-commands show the usage, and players without admin rights do not see the
        // admin commands.
        s.saw("Alice", "/daily - the calendar, /daily claim - today's reward");
        assertFalse(s.seen("Alice").stream().anyMatch(line -> line.contains("/skdaily reload")));
        s.type("op Alice");
        s.type("cmd Alice daily help");
        s.saw("Alice", "/skdaily reset <player> - start a player anew, /skdaily reload - read the files again");
    }
}
