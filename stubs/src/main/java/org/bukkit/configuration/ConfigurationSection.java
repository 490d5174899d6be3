/*
 * Stand-in for the Bukkit configuration API (not the real server):
 * a section of a tree of values, keys in file order, '.' between path parts.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String name;

    ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getCurrentPath() {
        return parent == null || parent.parent == null ? name : parent.getCurrentPath() + "." + name;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) {
                for (String c : s.getKeys(true)) keys.add(k + "." + c);
            }
        });
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        int i = path.indexOf('.');
        Object v = map.get(i < 0 ? path : path.substring(0, i));
        if (i >= 0) return v instanceof ConfigurationSection s ? s.get(path.substring(i + 1), def) : def;
        return v == null ? def : v;
    }

    /**
     * Unlike Bukkit's MemorySection, which stores a Map value as it is, this stub turns a Map into
     * a nested section; and setting null on a dotted path whose sections are missing still creates
     * them here, where Bukkit returns without change.
     */
    public void set(String path, Object value) {
        int i = path.indexOf('.');
        if (i >= 0) {
            String key = path.substring(0, i);
            ConfigurationSection s = getConfigurationSection(key);
            (s == null ? createSection(key, Map.of()) : s).set(path.substring(i + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection s = new ConfigurationSection(this, path);
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
            map.put(path, s);
        } else {
            map.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        set(path, map);
        return getConfigurationSection(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /**
     * Only strings, numbers and booleans come out as text here; Bukkit gives the toString of any
     * value, such as a list.
     */
    public String getString(String path, String def) {
        Object v = get(path);
        return plain(v) ? v.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) if (plain(o)) out.add(o.toString());
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    private static boolean plain(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean;
    }
}
