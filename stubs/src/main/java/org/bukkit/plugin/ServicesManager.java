/*
 * Stand-in for the Bukkit API (not the real server): services one plugin offers the others, by type.
 */
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {

    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider) { providers.put(service, provider); }

    /** The provider of this service, or null. */
    public <T> T load(Class<T> service) { return service.cast(providers.get(service)); }
}
