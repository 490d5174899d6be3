/*
 * Decides when a player may claim again and whether a streak continues, in one of two modes read
 * once from settings. CALENDAR counts days starting at a fixed reset time in one zone, the same
 * for every player; ROLLING opens a claim a fixed number of milliseconds after the player's last
 * claim. read turns each bad setting into a warning and a default, so construction never fails.
 * The checks compare the record's last-claim millis with a given now and keep no state of their
 * own.
 */
package net.beltaza.daily;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The clock of the daily loop, resolved once from {@code settings.yml}.
 *
 * <p>{@code CALENDAR}: a new day starts every day at {@code reset-time} in
 * {@code timezone}, the same boundary for every player. An unknown zone is
 * not a startup failure: it warns and falls back to the system zone.
 *
 * <p>{@code ROLLING}: the next claim opens {@code rolling-hours} after the
 * player's last claim.
 */
final class Period {

    enum Mode {
        CALENDAR, ROLLING
    }

    private final Mode mode;
    private final ZoneId zone;
    private final LocalTime reset;
    private final long rollingMillis;
    private final int grace;

    Period(Mode mode, ZoneId zone, LocalTime reset, long rollingMs, int graceDays) {
        this.mode = mode;
        this.zone = zone;
        this.reset = reset;
        // Clamped to at least 60,000 ms, so a rolling period is never shorter than a minute.
        this.rollingMillis = Math.max(60_000, rollingMs);
        // Negative grace days are treated as 0.
        this.grace = Math.max(0, graceDays);
    }

    static Period read(ConfigurationSection period, int grace, Logger log) {
        // A missing section means calendar mode with every default below.
        String rawMode = period == null ? "calendar" : period.getString("mode", "calendar").trim().toLowerCase(Locale.ROOT);
        Mode mode = switch (rawMode) {
            case "rolling" -> Mode.ROLLING;
            case "calendar" -> Mode.CALENDAR;
            default -> {
                log.warning("period.mode '" + rawMode + "' is neither calendar nor rolling - using calendar.");
                yield Mode.CALENDAR;
            }
        };

        // The system zone is the fallback both when no timezone is set and when the one given is
        // unknown.
        ZoneId zone = ZoneId.systemDefault();
        String rawZone = period == null ? "" : period.getString("timezone", "");
        if (rawZone != null && !rawZone.isBlank()) {
            try {
                zone = ZoneId.of(rawZone.trim());
            } catch (DateTimeException unknown) {
                log.warning("period.timezone '" + rawZone + "' is unknown - using " + zone + " instead.");
            }
        }

        LocalTime reset = LocalTime.MIDNIGHT;
        String rawReset = period == null ? "00:00" : period.getString("reset-time", "00:00");
        LocalTime parsed = parseClock(rawReset);
        if (parsed == null) {
            log.warning("period.reset-time '" + rawReset + "' is not HH:mm - using 00:00.");
        } else {
            reset = parsed;
        }

        double hours = period == null ? 24 : period.getDouble("rolling-hours", 24);
        // Written as a negated comparison so NaN, which fails every comparison, is also rejected;
        // isFinite catches infinity.
        if (!(hours >= 1.0 / 60) || !Double.isFinite(hours)) {
            log.warning("period.rolling-hours " + hours + " is too small - using 24.");
            hours = 24;
        }

        // Hours become whole milliseconds: 1.5 hours give 5,400,000 ms.
        return new Period(mode, zone, reset, Math.round(hours * 3600_000), grace);
    }

    /** {@code H:mm} or {@code HH:mm} within a day, {@code null} on anything else. */
    static LocalTime parseClock(String text) {
        if (text == null) {
            return null;
        }
        String raw = text.trim();
        int colon = raw.indexOf(':');
        // Rejects text without a colon and text that starts with one.
        if (colon <= 0) {
            return null;
        }
        try {
            // Both parts are trimmed, so "7:30" and " 07 : 30 " both give 07:30.
            int hour = Integer.parseInt(raw.substring(0, colon).trim());
            int minute = Integer.parseInt(raw.substring(colon + 1).trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return null;
            }
            return LocalTime.of(hour, minute);
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    Mode mode() {
        return mode;
    }

    ZoneId zone() {
        return zone;
    }

    LocalTime reset() {
        return reset;
    }

    int grace() {
        return grace;
    }

    /** The shared calendar: epoch days counted from the reset boundary. */
    long day(long millis) {
        // Shifting back by the reset time makes moments before the reset count to the previous
        // day: with reset 04:00, 03:00 on day N becomes 23:00 on day N - 1.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone)
                .minusNanos(reset.toNanoOfDay())
                .toLocalDate().toEpochDay();
    }

    /** True if the player may claim now. */
    boolean available(DailyRecord record, long now) {
        if (!record.everClaimed()) {
            return true;
        }
        if (mode == Mode.ROLLING) {
            // Rolling mode ignores days: the claim opens exactly rollingMillis after the last one.
            return now >= record.last() + rollingMillis;
        }
        // Calendar mode allows one claim per shifted day, however close together two claims are in
        // real time.
        return day(now) > day(record.last());
    }

    /**
     * The instant the next claim opens. When the reset time falls into a DST
     * gap, the end of the gap is used.
     */
    long nextOpen(DailyRecord record, long now) {
        if (!record.everClaimed()) {
            return now;
        }
        if (mode == Mode.ROLLING) {
            return record.last() + rollingMillis;
        }
        // The next day after the last claim's shifted day, at the reset time in the configured
        // zone.
        LocalDate nextDay = LocalDate.ofEpochDay(day(record.last()) + 1);
        LocalDateTime boundary = LocalDateTime.of(nextDay, reset);
        ZoneOffsetTransition gap = zone.getRules().getTransition(boundary);
        // When that local time does not exist because of a daylight saving jump, getTransition
        // returns the gap and its instant is used.
        if (gap != null && gap.isGap()) {
            // The reset time does not exist that day - the first moment after the gap.
            return gap.getInstant().toEpochMilli();
        }
        return ZonedDateTime.of(boundary, zone).toInstant().toEpochMilli();
    }

    /**
     * Does the streak of {@code record} continue with a claim at {@code now}?
     * CALENDAR: the last claim must be at most one day plus the grace days
     * back. ROLLING: {@code now} must come before the last claim plus
     * {@code 2 + grace} rolling periods.
     */
    boolean continues(DailyRecord record, long now) {
        if (!record.everClaimed() || record.streak() <= 0) {
            return false;
        }
        if (mode == Mode.ROLLING) {
            return now < record.last() + rollingMillis * (2 + grace);
        }
        // With grace 0 and a last claim on day 10, a claim on day 11 gives 1 and continues, while
        // day 12 gives 2 and breaks; grace 1 lets day 12 continue too.
        return day(now) - day(record.last()) <= 1 + grace;
    }
}
