/*
 * Loads settings.yml and hooks the economy before calling the subclass's start(), so start() can
 * already read both through config() and economy(). When start() throws, the failure is logged
 * with the settings file path and the plugin disables itself. onDisable only forwards to stop().
 * Messages are read from the messages section of the live config, prefixed, filled with
 * placeholders and sent, and a missing or empty entry sends nothing.
 */
package net.beltaza.daily;

import java.util.Map;

import net.beltaza.daily.lib.SKModule;
import net.beltaza.daily.lib.config.ConfigFile;
import net.beltaza.daily.lib.economy.EconomyHook;
import net.beltaza.daily.lib.platform.Startup;
import net.beltaza.daily.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Shared {@link DailyPlugin} plumbing: the {@code settings.yml}, the economy
 * hook, the startup sequence (which disables the plugin on failure), and the
 * messages every command writes.
 */
public abstract class DailyBase extends SKModule {

    /**
     * Volatile because reloadConfigFile swaps in a whole new ConfigFile; readers see either the
     * old one or the new one, never a half-loaded one.
     */
    private volatile ConfigFile config;
    private EconomyHook economy;

    /**
     * Start the plugin. Throwing here disables the plugin and skips the
     * startup announcement.
     */
    protected abstract void start() throws Exception;

    /** Release what {@link #start()} set up. Runs when the plugin disables. */
    protected void stop() {}

    @Override
    public final void onEnable() {
        config = new ConfigFile(this, "settings.yml").load(true, "bonus.permissions");
        economy = new EconomyHook(this);
        economy.hook();

        try {
            start();
            // Runs only after start() returned normally, so a failed start is never announced.
            Startup.melde(this);
        } catch (Exception exception) {
            // config is already loaded at this point, so its path can be named even when start()
            // failed.
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            exception.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected EconomyHook economy() {
        return economy;
    }

    /**
     * Builds and loads the new file first and assigns it in one step, so messages sent meanwhile
     * still use the previous settings.
     */
    protected void reloadConfigFile() {
        config = new ConfigFile(this, "settings.yml").load(true, "bonus.permissions");
    }

    /** The prefix used with every message of this plugin. */
    protected String prefix() {
        String value = config.yaml().getString("prefix", "");
        // Guards against a stored null, so callers can always concatenate the prefix.
        return value == null ? "" : value;
    }

    /**
     * Send a message from {@code messages.*}. A key that is missing or empty
     * sends nothing at all.
     */
    public void message(CommandSender target, String key, Map<String, String> placeholders) {
        String template = config.yaml().getString("messages." + key, "");
        if (template == null || template.isEmpty()) {
            return;
        }
        // The prefix is joined to the template before placeholders are applied, so placeholders
        // inside the prefix are filled as well.
        target.sendMessage(Text.chat(Text.apply(prefix() + template, placeholders)));
    }

    public void message(CommandSender target, String key) {
        message(target, key, Map.of());
    }

    /** The {@code messages.*} entry with the placeholders applied, without chat colors. */
    String text(String key, Map<String, String> placeholders) {
        String template = config.yaml().getString("messages." + key, "");
        // Unlike message, this adds no prefix and does not pass through Text.chat.
        return template == null ? "" : Text.apply(template, placeholders);
    }
}
