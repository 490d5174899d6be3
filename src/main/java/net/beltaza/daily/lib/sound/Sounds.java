/*
 * Plays the sound cues of a plugin's sounds section: each key names a sound with its volume and
 * pitch, as "entity.player.levelup 1 1.2".
 */
package net.beltaza.daily.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Sound cues by name; a cue that is missing or empty plays nothing.
 */
public final class Sounds {

    private record Cue(String sound, float volume, float pitch) {}

    private final Map<String, Cue> cues = new HashMap<>();

    public Sounds(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String[] parts = section.getString(key, "").trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            // Volume and pitch are optional and default to 1; a value that is not a number counts as 1.
            cues.put(key, new Cue(parts[0], number(parts, 1), number(parts, 2)));
        }
    }

    private static float number(String[] parts, int index) {
        try {
            return parts.length > index ? Float.parseFloat(parts[index]) : 1f;
        } catch (NumberFormatException notANumber) {
            return 1f;
        }
    }

    /** Plays the cue {@code key} to {@code player}, if one is set. */
    public void play(Player player, String key) {
        Cue cue = cues.get(key);
        if (cue != null) {
            player.playSound(player.getLocation(), cue.sound(), cue.volume(), cue.pitch());
        }
    }
}
