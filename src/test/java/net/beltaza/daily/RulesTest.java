/*
 * The rules the jobs rest on: when a day begins and a streak holds (Period), which reward day a
 * streak reaches and how each day shows, what a day pays with bonuses, which days rewards.yml
 * yields, whether items fit, how a countdown reads, and how a claim meets a full inventory.
 */
package net.beltaza.daily;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the rules beneath the jobs directly, mostly without a server: when Period opens a claim
 * and keeps a streak, and how bad settings fall back. It checks which reward day a streak reaches
 * and the state each menu day shows. It also covers money with bonuses, what Rewards keeps from
 * rewards.yml, whether Fit finds room, how TimeText writes a countdown, and how a claim meets a
 * full inventory. Times are written as local Berlin times and turned into epoch milliseconds by
 * at. Warnings go into log through a recording logger.
 */
class RulesTest {

    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    private static final LocalTime MIDNIGHT = LocalTime.MIDNIGHT;

    @TempDir
    File root;
    final List<String> log = new ArrayList<>();

    /**
     * Reads a local date-time as Berlin time, so the tests can name wall-clock moments, including
     * ones near a daylight-saving change.
     */
    static long at(String local) {
        return LocalDateTime.parse(local).atZone(BERLIN).toInstant().toEpochMilli();
    }

    static DailyRecord claimed(String local, int streak) {
        // Streak and total are the same, which is enough here, since these rules read only the
        // time and the streak.
        return new DailyRecord(at(local), streak, streak, "Alice");
    }

    static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(new StringReader(text));
        return yaml;
    }

    Logger logger() {
        return Started.recording(Logger.getAnonymousLogger(), log);
    }

    @Test
    void calendarDaysBeginAtTheResetTimeInTheirZone() {
        Period period = new Period(Period.Mode.CALENDAR, BERLIN, LocalTime.of(4, 0), 0, 0);
        // An empty record is open at any time, even at epoch 0.
        assertTrue(period.available(DailyRecord.EMPTY, 0));
        // With a reset at 04:00, a claim at 03:59 belongs to the day before, so a new claim opens
        // one minute later.
        assertTrue(period.available(claimed("2026-03-10T03:59", 1), at("2026-03-10T04:00")));
        assertFalse(period.available(claimed("2026-03-10T04:00", 1), at("2026-03-11T03:59")));
        // nextOpen ignores the time passed in for calendar mode here; the next claim opens at the
        // next 04:00.
        assertEquals(at("2026-03-11T04:00"), period.nextOpen(claimed("2026-03-10T04:00", 1), 0));
        // 02:30 does not exist on 29 March 2026 in Berlin: the claim opens when the gap ends.
        Period gap = new Period(Period.Mode.CALENDAR, BERLIN, LocalTime.of(2, 30), 0, 0);
        assertEquals(Instant.parse("2026-03-29T01:00:00Z").toEpochMilli(), gap.nextOpen(claimed("2026-03-28T12:00", 1), 0));
    }

    @Test
    void rollingPeriodsAndGraceKeepOrBreakTheStreak() {
        // A rolling period of 5,400,000 ms (1.5 hours) after a claim at 1,000,000 opens at
        // 6,400,000; the streak holds until one more period has passed, up to 11,800,000.
        Period rolling = new Period(Period.Mode.ROLLING, BERLIN, MIDNIGHT, 5_400_000, 0);
        DailyRecord last = new DailyRecord(1_000_000, 3, 3, "");
        assertFalse(rolling.available(last, 6_399_999));
        assertTrue(rolling.available(last, 6_400_000));
        assertEquals(6_400_000, rolling.nextOpen(last, 0));
        assertTrue(rolling.continues(last, 11_799_999));
        assertFalse(rolling.continues(last, 11_800_000));
        // A period of 10 ms still opens 60,000 ms after the claim, so periods shorter than a
        // minute are raised to one minute.
        assertEquals(1_060_000, new Period(Period.Mode.ROLLING, BERLIN, MIDNIGHT, 10, 0).nextOpen(last, 0));

        DailyRecord yesterday = claimed("2026-03-10T12:00", 4);
        Period strict = new Period(Period.Mode.CALENDAR, BERLIN, MIDNIGHT, 0, 0);
        Period grace = new Period(Period.Mode.CALENDAR, BERLIN, MIDNIGHT, 0, 1);
        // Without grace, a claim from one day keeps the streak until the end of the next day; one
        // day of grace adds one more day.
        assertTrue(strict.continues(yesterday, at("2026-03-11T23:59")));
        assertFalse(strict.continues(yesterday, at("2026-03-12T00:00")));
        assertTrue(grace.continues(yesterday, at("2026-03-12T23:59")));
        assertFalse(grace.continues(yesterday, at("2026-03-13T00:00")));
        // A record with streak 0 has no streak to continue, even on the next day.
        assertFalse(strict.continues(claimed("2026-03-10T12:00", 0), at("2026-03-11T01:00")));
    }

    @Test
    void periodSettingsFallBackWithAWarning() throws Exception {
        // Spaces around the hour and minute are ignored, and a one-digit hour is accepted.
        assertEquals(LocalTime.of(7, 30), Period.parseClock(" 07 : 30 "));
        assertEquals(LocalTime.of(7, 5), Period.parseClock("7:05"));
        // Hours must be 0 to 23 and minutes 0 to 59, both parts are needed, and null yields null
        // instead of throwing.
        for (String bad : new String[] {"24:00", "7:60", ":30", "7", "x:y", null}) {
            assertNull(Period.parseClock(bad), bad);
        }
        // The mode matches in any case; the unknown zone, invalid reset time, too-short rolling
        // period and negative grace all fall back to defaults.
        Period period = Period.read(yaml("mode: Rolling\ntimezone: Mars/Base\nreset-time: '25:00'\nrolling-hours: 0.001\n"), -2, logger());
        assertEquals(Period.Mode.ROLLING, period.mode());
        assertEquals(ZoneId.systemDefault(), period.zone());
        assertEquals(MIDNIGHT, period.reset());
        assertEquals(0, period.grace());
        // Rolling hours of 0.001 fall back to 24 hours, so a claim at 1000 opens at 1000 +
        // 86,400,000.
        assertEquals(1000 + 86_400_000, period.nextOpen(new DailyRecord(1000, 1, 1, ""), 0));
        // Four values are bad, but exactly three warnings are expected.
        assertEquals(3, log.size(), log.toString());
        // An unknown mode falls back to calendar days.
        assertEquals(Period.Mode.CALENDAR, Period.read(yaml("mode: weekly\n"), 0, logger()).mode());
    }

    @Test
    void streaksReachRewardDaysThatShowTheirState() throws Exception {
        Started s = new Started(root);
        DailyPlugin plugin = s.plugin;
        // With seven days looping, streak 9 reaches day 2 and streak 0 reaches day 0.
        assertEquals(2, plugin.dayFor(9));
        assertEquals(0, plugin.dayFor(0));

        long now = at("2026-03-10T11:00");
        DailyPlugin.View open = plugin.view(claimed("2026-03-09T20:00", 3), now);
        // The claim was on the day before, so the claim is open: the streak stays 3, the next
        // claim makes it 4, and nothing is claimed today.
        assertEquals(List.of(3, 4, 4, 0, 0L), List.of(open.streak(), open.nextStreak(), open.nextDay(), open.lastDay(), open.secondsLeft()));
        assertEquals(List.of(MenuFile.State.CLAIMED, MenuFile.State.READY, MenuFile.State.LOCKED),
                List.of(plugin.state(open, 3), plugin.state(open, 4), plugin.state(open, 5)));

        // The last claim was three days before, so the streak is broken; the view shows streak 0,
        // and the next claim starts at day 1.
        DailyPlugin.View broken = plugin.view(claimed("2026-03-07T20:00", 5), now);
        assertEquals(List.of(0, 1, 1), List.of(broken.streak(), broken.nextStreak(), broken.nextDay()));

        DailyPlugin.View waiting = plugin.view(claimed("2026-03-10T09:00", 2), now - 500);
        // 500 ms before 11:00, midnight is 13 hours and half a second away, which is rounded up to
        // 46,801 seconds; the menu focuses on day 3.
        assertEquals(List.of(2, 3, 46_801L, 3), List.of(waiting.lastDay(), waiting.nextDay(), waiting.secondsLeft(), waiting.focusDay()));
        assertEquals(MenuFile.State.NEXT, plugin.state(waiting, 3));
        assertEquals(MenuFile.State.LOCKED, plugin.state(waiting, 4));

        // A streak of 7 claimed today wraps, so the next day is 1, the focus stays on day 7, and
        // day 1 shows as claimed.
        DailyPlugin.View wrapped = plugin.view(claimed("2026-03-10T09:00", 7), now);
        assertEquals(List.of(7, 1, 7), List.of(wrapped.lastDay(), wrapped.nextDay(), wrapped.focusDay()));
        assertEquals(MenuFile.State.CLAIMED, plugin.state(wrapped, 1));

        s.edit("lang/EN/settings.yml", "after-last-day: loop", "after-last-day: stay");
        s.type("console daily reload");
        // With stay, streaks past the last day stay on day 7 instead of looping.
        assertEquals(7, plugin.dayFor(9));
        s.host.stop();
    }

    @Test
    void moneyIsFlooredToCentsAndMultipliedByTheBestBonusHeld() throws Exception {
        Started s = new Started(root);
        s.type("join Alice");
        Player alice = s.host.player("Alice");
        Rewards.Day day = new Rewards.Day(1, 3.33, Material.SUNFLOWER, List.of(), List.of(), List.of());
        assertEquals(3.33, s.plugin.moneyFor(alice, day));
        assertEquals(0, s.plugin.moneyFor(alice, null));
        s.type("op Alice");
        // The op gets no bonus while strict-permission-check is on; only explicitly granted bonus
        // permissions count.
        assertEquals(3.33, s.plugin.moneyFor(alice, day), "op is no explicit bonus permission");
        s.type("perm Alice skdaily.bonus.vip");
        // With the vip bonus, 3.33 rises to 4.99, so the cents are cut off rather than rounded up.
        assertEquals(4.99, s.plugin.moneyFor(alice, day));
        s.type("perm Alice skdaily.bonus.mvp");
        // When two bonuses are held, the larger one applies: mvp gives 6.66.
        assertEquals(6.66, s.plugin.moneyFor(alice, day));
        // 2.3 doubled is 4.6, and 4.6 * 100 in double arithmetic falls just under 460; the
        // expected 4.6 shows the floor to cents does not yield 4.59.
        assertEquals(4.6, s.plugin.moneyFor(alice, new Rewards.Day(1, 2.3, Material.SUNFLOWER, List.of(), List.of(), List.of())));

        s.edit("lang/EN/settings.yml", "strict-permission-check: true", "strict-permission-check: false");
        s.type("console daily reload");
        s.type("op Bob");
        // With the strict check off, an op counts as holding every bonus and gets the largest one.
        assertEquals(6.66, s.plugin.moneyFor(s.host.player("Bob"), day));
        s.host.stop();
    }

    @Test
    void rewardsSkipBadDaysAndChooseIcons() throws Exception {
        Rewards rewards = Rewards.read(yaml("""
                days:
                  x: {money: 1}
                  0: {money: 1}
                  400: {money: 1}
                  1: {money: -5, icon: WATER}
                  2: {money: 3, commands: ['/say hi', ' ', '//x']}
                  3: {items: [{material: STONE_OF_NOWHERE}, {material: DIAMOND, amount: 2}]}
                  5: {items: {gem: {material: EMERALD}}, icon: ' clock '}
                  6: 7
                """), logger());
        // Days x, 0 and 400 are skipped with warnings, and the highest kept day is 5 with no day
        // 4.
        assertEquals(5, rewards.length());
        assertNull(rewards.day(4));
        // Negative money becomes 0, and an icon that is not an item falls back to a chest.
        assertEquals(0, rewards.day(1).money());
        assertEquals(Material.CHEST, rewards.day(1).icon());
        assertEquals(Material.SUNFLOWER, rewards.day(2).icon());
        // Blank commands are dropped, and one leading slash is removed from each command, so //x
        // keeps one slash.
        assertEquals(List.of("say hi", "/x"), rewards.day(2).commands());
        // Without an icon, the first known item material becomes the icon, and the unknown
        // material is only warned about.
        assertEquals(Material.DIAMOND, rewards.day(3).icon());
        assertEquals(2, rewards.items(rewards.day(3), Map.of(), logger()).get(0).getAmount());
        // The icon name is trimmed and matched regardless of case; items may also be given as a
        // section of named entries.
        assertEquals(Material.CLOCK, rewards.day(5).icon());
        assertEquals(Material.EMERALD, rewards.items(rewards.day(5), Map.of(), logger()).get(0).getType());
        for (String warning : List.of("days.x is not a day number", "day 0 is outside", "day 400 is outside",
                "money -5.0 is not an amount", "icon 'WATER' is not an item", "STONE_OF_NOWHERE", "day 4 is missing")) {
            assertTrue(log.stream().anyMatch(line -> line.contains(warning)), warning + " in " + log);
        }
        // A file without a days section yields no days.
        assertEquals(0, Rewards.read(yaml("other: 1\n"), logger()).length());
    }

    @Test
    void fitTopsUpSimilarStacksThenUsesEmptySlots() {
        ItemStack named = new ItemStack(Material.DIAMOND, 1);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Lucky");
        named.setItemMeta(meta);
        ItemStack[] contents = {new ItemStack(Material.DIAMOND, 60), named, null, null};
        // The 60 diamonds take 4 more, and the two empty slots take 64 each, so 132 fit; the named
        // diamond is not topped up.
        assertTrue(Fit.fits(contents, List.of(new ItemStack(Material.DIAMOND, 132))));
        assertFalse(Fit.fits(contents, List.of(new ItemStack(Material.DIAMOND, 133))));
        // 70 diamonds need 4 plus one full slot plus a slot for the rest, and the pearl needs a
        // third; there are only two empty slots.
        assertFalse(Fit.fits(contents, List.of(new ItemStack(Material.DIAMOND, 70), new ItemStack(Material.ENDER_PEARL, 1))));
        // Fit only checks, so the inventory array is left unchanged.
        assertEquals(60, contents[0].getAmount());
        // 100 diamonds need 2 slots, 17 pearls need 2 stacks of at most 16, and 2 swords need 2
        // slots, making 6.
        assertEquals(6, Fit.slotsNeeded(List.of(new ItemStack(Material.DIAMOND, 100),
                new ItemStack(Material.ENDER_PEARL, 17), new ItemStack(Material.DIAMOND_SWORD, 2))));
    }

    @Test
    void countdownsUseTheStyleOfTheLargestUnit() throws Exception {
        TimeText defaults = new TimeText(null);
        // 90,061 seconds is 1d 1h 1m 1s; only the largest unit and the next one are shown.
        assertEquals("1d 1h", defaults.format(90_061));
        assertEquals("1h 2m", defaults.format(3725));
        assertEquals("2m 5s", defaults.format(125));
        // Negative times read as 0s.
        assertEquals("0s", defaults.format(-5));
        TimeText clock = new TimeText(yaml("hours: '%hh%:%mm%:%ss%'\n"));
        // A custom hours style applies only when hours are the largest unit; 125 seconds still
        // uses the default minutes style.
        assertEquals("01:02:05", clock.format(3725));
        assertEquals("2m 5s", clock.format(125));
    }

    @Test
    void claimsDropOrRefuseWhatDoesNotFit() throws Exception {
        Started s = new Started(root);
        s.at("2026-03-10T10:00:00Z");
        s.type("join Alice");
        s.type("cmd Alice daily claim");
        s.later(Duration.ofDays(1));
        // 2304 barriers are 36 stacks of 64, enough to fill every slot before the day 2 claim.
        s.type("give Alice barrier 2304");
        s.type("cmd Alice daily claim");
        s.saw("Alice", "dropped at your feet: 16x bread");
        // With drop, the day's money is paid and the bread falls at her feet.
        s.saw("Alice", "16 items did not fit and lie at your feet.");

        s.edit("lang/EN/settings.yml", "inventory-full: drop", "inventory-full: refuse");
        s.type("console daily reload");
        s.later(Duration.ofDays(1));
        s.type("cmd Alice daily claim");
        // With refuse, the claim is turned down, and day 3 stays open and available.
        s.saw("Alice", "Today's items need 2 free slots - make room and claim again.");
        s.type("papi Alice %skdaily_day% %skdaily_available%");
        s.saw("Alice", "3 true");

        Started.write(s.folder, "rewards.yml", "days: {}\n");
        s.type("console daily reload");
        s.type("cmd Alice daily claim");
        // An empty days section turns every claim into this message.
        s.saw("Alice", "There are no daily rewards set up.");
        s.host.stop();
    }
}
