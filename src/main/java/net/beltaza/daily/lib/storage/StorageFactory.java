/*
 * Builds the storage that the storage section of a plugin's settings describes.
 */
package net.beltaza.daily.lib.storage;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * {@code storage.type} picks the backend; {@code yaml}, the default, keeps a file in the data folder.
 */
public final class StorageFactory {

    private StorageFactory() {}

    /** The storage the section asks for; an unknown type is a startup failure. */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String type = section == null ? "yaml" : section.getString("type", "yaml").trim().toLowerCase(Locale.ROOT);
        if (!type.equals("yaml")) {
            throw new IllegalArgumentException("storage.type '" + type + "' is unknown - use yaml.");
        }
        String file = section == null ? "data.yml" : section.getString("file", "data.yml");
        return new YamlStorage(new File(plugin.getDataFolder(), file));
    }
}
