/*
 * Stand-in for the Bukkit configuration API (not the real server):
 * thrown when a configuration file is not valid YAML or not a mapping.
 */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
