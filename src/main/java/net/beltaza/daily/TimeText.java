/*
 * Formats a remaining number of seconds as text, using one of four style strings read from a
 * configuration section with built-in defaults. format splits the seconds into days, hours,
 * minutes and seconds and picks a style by the largest unit that is not zero. It then hands that
 * style, with plain and zero-padded values, to Text.apply.
 */
package net.beltaza.daily;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.daily.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Turns a number of seconds into text.
 *
 * <p>Four styles, chosen by the largest unit that is not zero: days, hours,
 * minutes or seconds.
 */
final class TimeText {

    private final String days;
    private final String hours;
    private final String minutes;
    private final String seconds;

    TimeText(ConfigurationSection styles) {
        days = read(styles, "days", "%d%d %h%h");
        hours = read(styles, "hours", "%h%h %m%m");
        minutes = read(styles, "minutes", "%m%m %s%s");
        seconds = read(styles, "seconds", "%s%s");
    }

    private static String read(ConfigurationSection styles, String key, String fallback) {
        // A null section means every style falls back to its default.
        String value = styles == null ? null : styles.getString(key, fallback);
        // A missing or unreadable style falls back to the default.
        return value == null ? fallback : value;
    }

    /** The time left, written out. */
    String format(long remaining) {
        // Negative input is clamped to 0, so it uses the seconds style with every value at zero.
        remaining = Math.max(0, remaining);
        long days = remaining / 86400;
        // For 3725 seconds: days is 0, hours is 1, minutes is 2 and seconds is 5, so the hours
        // style is chosen.
        long hours = (remaining % 86400) / 3600;
        long minutes = (remaining % 3600) / 60;
        long seconds = remaining % 60;

        String style;
        if (days > 0) style = this.days;
        else if (hours > 0) style = this.hours;
        else if (minutes > 0) style = this.minutes;
        else style = this.seconds;

        // Each unit is offered under a one-letter key holding the plain number and a two-letter
        // key holding the padded number.
        Map<String, String> tokens = new HashMap<>(12);
        tokens.put("d", String.valueOf(days));
        tokens.put("h", String.valueOf(hours));
        tokens.put("m", String.valueOf(minutes));
        tokens.put("s", String.valueOf(seconds));
        tokens.put("dd", pad(days));
        tokens.put("hh", pad(hours));
        tokens.put("mm", pad(minutes));
        tokens.put("ss", pad(seconds));
        return Text.apply(style, tokens);
    }

    private static String pad(long value) {
        // Pads only to two digits, so 5 becomes "05" while 123 days stays "123".
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
