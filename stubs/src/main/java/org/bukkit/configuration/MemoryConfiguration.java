/*
 * Stand-in for the Bukkit configuration API (not the real server):
 * an in-memory root section that also keeps the comment lines above each key.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryConfiguration extends ConfigurationSection {
    private final Map<String, List<String>> comments = new HashMap<>();

    public MemoryConfiguration() {
        super(null, "");
    }

    public List<String> getComments(String path) {
        return comments.getOrDefault(path, List.of());
    }

    public void setComments(String path, List<String> lines) {
        comments.put(path, new ArrayList<>(lines));
    }
}
