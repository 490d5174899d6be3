/*
 * Keeps the rows in one YAML file: a section per namespace, a section per key in it, the fields
 * as text. Changes stay in memory until flush writes the file.
 */
package net.beltaza.daily.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The plainest backend: a file in the plugin's data folder.
 */
final class YamlStorage implements Storage {

    private final File file;
    private final YamlConfiguration data = new YamlConfiguration();
    private boolean changed;

    YamlStorage(File file) {
        this.file = file;
        if (file.isFile()) {
            try {
                data.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                // A file that cannot be read must not be written over with an empty one.
                throw new IllegalStateException("Could not read " + file + ": " + e.getMessage(), e);
            }
        }
    }

    @Override
    public synchronized Map<String, String> read(String namespace, String key) {
        return fields(data.getConfigurationSection(namespace + "." + key));
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        data.set(namespace + "." + key, new LinkedHashMap<>(fields));
        changed = true;
    }

    @Override
    public synchronized void delete(String namespace, String key) {
        data.set(namespace + "." + key, null);
        changed = true;
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        ConfigurationSection section = data.getConfigurationSection(namespace);
        if (section != null) {
            for (String key : section.getKeys(false)) {
                rows.put(key, fields(section.getConfigurationSection(key)));
            }
        }
        return rows;
    }

    private static Map<String, String> fields(ConfigurationSection row) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (row != null) {
            for (String field : row.getKeys(false)) {
                fields.put(field, row.getString(field, ""));
            }
        }
        return fields;
    }

    @Override
    public synchronized void flush() {
        if (!changed) {
            return;
        }
        try {
            data.save(file);
            changed = false;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    /** Nothing is held open between writes; what flush has not written is dropped. */
    @Override
    public void close() {
    }
}
