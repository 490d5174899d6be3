/*
 * Lists the names of the online players that a command sender can see, for tab completion.
 */
package net.beltaza.daily.lib.platform;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Online players as a sender sees them.
 */
public final class Players {

    private Players() {}

    /** Names of the online players {@code sender} can see; the console sees everyone. */
    public static List<String> visibleNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!(sender instanceof Player viewer) || viewer.canSee(player)) {
                names.add(player.getName());
            }
        }
        return names;
    }
}
