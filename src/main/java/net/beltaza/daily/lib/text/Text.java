/*
 * Fills %key% and {key} placeholders in templates and turns & colour codes, &#RRGGBB hex colours
 * included, into the codes the server shows in chat, item names and lore. Also sends a chat line
 * that runs a command when clicked.
 */
package net.beltaza.daily.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Text helpers shared by every message, menu and item.
 */
public final class Text {

    /** {@code %key%} or {@code {key}} - a key holds no spaces and no delimiters. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%|\\{([^{}\\s]+)}");

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");

    private Text() {}

    /**
     * The template with each known {@code %key%} and {@code {key}} replaced by its value. Unknown
     * keys, other plugins' placeholders among them, stay as written.
     */
    public static String apply(String template, Map<String, String> values) {
        if (template == null) {
            return "";
        }
        // One pass from left to right, so a value is never scanned again: "%d%d %h%h" with d=1,
        // h=2 gives "1d 2h".
        return PLACEHOLDER.matcher(template).replaceAll(match -> {
            String value = values.get(match.group(1) != null ? match.group(1) : match.group(2));
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }

    /** & colour and format codes and &#RRGGBB hex colours, as chat shows them. */
    public static String chat(String text) {
        if (text == null) {
            return "";
        }
        String hex = HEX.matcher(text).replaceAll(match -> Matcher.quoteReplacement(ChatColor.of("#" + match.group(1)).toString()));
        return ChatColor.translateAlternateColorCodes('&', hex);
    }

    /** An item name: coloured like chat, but not in the italics the client uses for renamed items. */
    public static String item(String name) {
        return ChatColor.RESET + chat(name);
    }

    /** Lore lines, each as {@link #item}. */
    public static List<String> lore(List<String> lines) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            result.add(item(line));
        }
        return result;
    }

    /** One coloured chat line that runs {@code command} when clicked and shows {@code hover} when pointed at. */
    public static void sendClickable(Player player, String text, String command, String hover) {
        BaseComponent line = TextComponent.fromLegacy(chat(text));
        line.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        if (hover != null && !hover.isEmpty()) {
            line.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.hover.content.Text(TextComponent.fromLegacy(chat(hover)))));
        }
        player.spigot().sendMessage(line);
    }
}
