/*
 * Stand-in for the Bukkit API (not the real server): what a plugin's plugin.yml says - name,
 * version, main class, commands with their aliases, and each permission's default. Read as plain
 * YAML, since permission names hold dots.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public record PluginDescriptionFile(String getName, String getVersion, String getMain,
                                    Map<String, List<String>> commands, Map<String, String> permissions) {

    @SuppressWarnings("unchecked")
    public static PluginDescriptionFile read(InputStream in) {
        Map<String, Object> yaml = new Yaml().load(in);
        Map<String, List<String>> commands = new LinkedHashMap<>();
        Map<String, String> permissions = new LinkedHashMap<>();
        ((Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of())).forEach((name, command) ->
                commands.put(name, (List<String>) (command == null ? List.of() : command.getOrDefault("aliases", List.of()))));
        ((Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Map.of())).forEach((name, permission) ->
                permissions.put(name.toLowerCase(), String.valueOf(permission == null ? "op" : permission.getOrDefault("default", "op"))));
        return new PluginDescriptionFile(String.valueOf(yaml.get("name")), String.valueOf(yaml.get("version")),
                String.valueOf(yaml.get("main")), commands, permissions);
    }
}
