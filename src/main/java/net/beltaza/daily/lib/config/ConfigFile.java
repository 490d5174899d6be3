/*
 * Manages one YAML file of a plugin. It resolves the file's real path under a language folder, or
 * directly in the data folder for shared files. On load it moves a file from the old flat layout,
 * writes the packaged default if no file exists, parses the file, and adds any keys the packaged
 * defaults have that the file lacks. The static part reads the language once per plugin from
 * config.yml, creating that file and carrying over an old setting if needed. Keeps its static
 * warning and saved-file sets for the whole server session. The kaputt flag, set by a failed load,
 * blocks every save so that a broken file is never overwritten. load must run before yaml or save.
 */
package net.beltaza.daily.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Reads, completes and writes a plugin's config files.
 *
 * <p>Files with text in them live in {@code lang/<XX>/}, and {@code config.yml}
 * holds the toggle: {@code language: EN} or {@code language: DE}. A file that
 * fails to parse is never written over.
 */
public class ConfigFile {

    /** The language everything ships in and everything falls back to. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** The file the language is read from. */
    private static final String TOGGLE = "config.yml";

    /** The language of each plugin, looked up once. */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /** Plugin and language pairs already warned about a missing translation. */
    private static final Set<String> GEWARNT = ConcurrentHashMap.newKeySet();

    /** Old files already reported as no longer read. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    /**
     * The language of this plugin, read from {@code config.yml}. When that
     * file is missing it is created first.
     */
    public static String language(Plugin plugin) {
        // Cached per plugin name, and nothing in this class removes an entry. A change to
        // config.yml is therefore not seen until the server runs again.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> {
            File config = new File(plugin.getDataFolder(), TOGGLE);
            if (!config.exists()) {
                plugin.getDataFolder().mkdirs();
                // Carry a language set in an old settings.yml over.
                String migrated = alteSprache(plugin);
                if (verpackt(plugin, TOGGLE)) {
                    plugin.saveResource(TOGGLE, false);
                    // The migrated language is written only after config.yml exists, because
                    // holeSpracheRueber edits the file's text.
                    if (migrated != null) holeSpracheRueber(plugin, config, migrated);
                } else {
                    schreibeStandardToggle(plugin, config);
                    if (migrated != null) holeSpracheRueber(plugin, config, migrated);
                }
            }
            // If config.yml could not be written, loadConfiguration finds nothing and the default
            // language is used.
            String language = YamlConfiguration.loadConfiguration(config).getString("language", DEFAULT_LANGUAGE);
            // A value such as " de " is stored as "DE", which is also the folder name used under
            // lang/.
            return language == null || language.isBlank() ? DEFAULT_LANGUAGE : language.trim().toUpperCase(Locale.ROOT);
        });
    }

    /** Whether the jar holds this file; the stream opened to find out is closed again. */
    private static boolean verpackt(Plugin plugin, String path) {
        try (InputStream stream = plugin.getResource(path)) {
            return stream != null;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The language set in the old {@code settings.yml}, or {@code null} when
     * there is none or it is the default.
     */
    private static String alteSprache(Plugin plugin) {
        File old = new File(plugin.getDataFolder(), "settings.yml");
        if (!old.isFile()) return null;
        String language = YamlConfiguration.loadConfiguration(old).getString("language");
        // EN is the default, so "EN" and "nothing" are the same answer.
        if (language == null || language.isBlank()) return null;
        language = language.trim().toUpperCase(Locale.ROOT);
        // "en" in settings.yml becomes "EN", which is the default, so nothing is carried over.
        return language.equals(DEFAULT_LANGUAGE) ? null : language;
    }

    /**
     * Writes the old language into the freshly created config.yml, and says so.
     */
    private static void holeSpracheRueber(Plugin plugin, File config, String language) {
        try {
            String content = Files.readString(config.toPath(), StandardCharsets.UTF_8);
            // Edit the text rather than re-saving through YAML, so the file's
            // comments are kept.
            content = content.replace("language: " + DEFAULT_LANGUAGE, "language: " + language);
            Files.writeString(config.toPath(), content, StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + language + ") over into config.yml.");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + language + " in config.yml yourself.");
        }
    }

    /**
     * Writes a default config.yml when the plugin ships none.
     */
    private static void schreibeStandardToggle(Plugin plugin, File config) {
        // The language line reads exactly "language: EN", which is the text holeSpracheRueber
        // looks for.
        String inhalt = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            Files.writeString(
                    config.toPath(), inhalt, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Not fatal: a missing file reads as the default language.
            plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + e
                    + " - ich bleibe auf EN.");
        }
    }

    private final Plugin plugin;

    /** The file as the plugin asks for it - {@code menus.yml}. */
    private final String path;

    /** {@code lang/EN/menus.yml} - OR the shared path for {@link #shared}. */
    private final String realPath;

    private final File file;

    /** Set when the file could not be loaded; it is then never written over. */
    private boolean kaputt;

    private YamlConfiguration config;

    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {
        this.plugin = plugin;
        this.path = path;
        // A plugin running language DE that asks for "menus.yml" gets "lang/DE/menus.yml".
        // Constructing a localized file calls language, which may create config.yml.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * A file that is not translated and lives directly in the data folder.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /**
     * Loads the file. The given sections belong to the user: once they hold
     * anything, no missing keys are added under them from the defaults.
     */
    public ConfigFile load(boolean writeToFile, String... eigeneAbschnitte) {
        // A null array from the varargs is turned into an empty one, so no section is treated as
        // the user's.
        this.eigeneAbschnitte = eigeneAbschnitte == null ? new String[0] : eigeneAbschnitte;
        return load(writeToFile);
    }

    /** Sections the user owns as a whole. */
    private String[] eigeneAbschnitte = new String[0];

    /**
     * Whether a key is one of these sections or lies beneath one of them.
     */
    private static boolean gehoertDemKaeufer(String key, Set<String> eigene) {
        // The added dot keeps "rewards" from also matching "rewardsExtra", while "rewards.days.1"
        // does match.
        for (String e : eigene) if (key.equals(e) || key.startsWith(e + ".")) return true;
        return false;
    }

    /** Plugin and file pairs already completed and saved in this session. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /**
     * Whether this key is set and, if it is a section, has anything under it.
     */
    private boolean istBelegt(String section) {
        if (!config.contains(section)) return false;
        ConfigurationSection s = config.getConfigurationSection(section);
        // A key that holds a plain value counts as filled. A section counts only when it has at
        // least one key.
        return s == null || !s.getKeys(false).isEmpty();
    }

    /** {@link #eigeneAbschnitte}, minus those that are empty - those get
     *      completed like any other key. */
    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> eigene = new HashSet<>();
        // This is checked against the file as it currently stands, so a user section that is still
        // empty is completed from the defaults.
        for (String section : eigeneAbschnitte) if (istBelegt(section)) eigene.add(section);
        return eigene;
    }

    public ConfigFile load(boolean writeToFile) {
        // Runs first, so that a file just moved into lang/EN/ counts as existing for an English
        // plugin and is not replaced by the packaged copy.
        holeAlteDatei();

        // A shipped file is written once and never over an existing one.
        if (!file.exists()) {
            // Creates the lang/XX folder when it does not exist yet.
            file.getParentFile().mkdirs();
            String quelle = quelle();
            // When nothing is packaged under any fallback path, no file is created and config
            // stays empty.
            if (quelle != null) schreibe(quelle);
        }

        config = new YamlConfiguration();
        // A file fixed since the last load of this instance is completed and saved again.
        kaputt = false;
        try {
            // A missing file leaves config empty instead of throwing.
            if (file.isFile()) config.load(file);
        } catch (InvalidConfigurationException e) {
            // Set before the defaults are loaded into memory, so the plugin can run on them while
            // save refuses to touch the broken file.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written"
                    + " over it. Fix the error and reload.");

            // Run on the packaged defaults in memory; kaputt keeps them from
            // being saved over the broken file.
            String quelle = quelle();
            if (quelle != null) {
                try (InputStream stream = plugin.getResource(quelle)) {
                    // A failure while reading the packaged defaults is ignored, leaving whatever
                    // config holds at that point.
                    if (stream != null) config.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
                } catch (IOException | InvalidConfigurationException ignored) {}
            }
        } catch (IOException e) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }

        // Defaults are added only when the caller asks for it and the file loaded without error.
        if (writeToFile && !kaputt) ergaenze();
        return this;
    }

    /**
     * The packaged file the defaults come from: the one for this language,
     * else the English one (warned once per plugin and language), else the
     * old path without a language folder, else {@code null}.
     */
    private String quelle() {
        // Lookup order: the file for this language, then English, then the old path without a
        // language folder.
        if (verpackt(plugin, realPath)) return realPath;

        String english = "lang/EN/" + path;
        // With DE and no lang/DE/menus.yml packaged, this returns "lang/EN/menus.yml".
        if (!realPath.equals(english) && verpackt(plugin, english)) {
            String mark = plugin.getName() + "/" + language(plugin);
            // add returns true only the first time, so the warning appears once per plugin and
            // language, however many files fall back.
            if (GEWARNT.add(mark)) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this"
                        + " plugin - using English. Set language: " + DEFAULT_LANGUAGE + " in config.yml"
                        + " to silence this.");
            }
            return english;
        }

        // Null means no default exists anywhere, and the file is then neither created nor
        // completed.
        return verpackt(plugin, path) ? path : null;
    }

    /** Write {@code quelle} to {@link #file}. */
    private void schreibe(String quelle) {
        // Packaged at the same path: saveResource keeps the comments.
        if (quelle.equals(realPath)) { plugin.saveResource(realPath, false); return; }

        // A fallback from another path is copied into this file's place.
        try (InputStream stream = plugin.getResource(quelle)) {
            // This runs only when the file does not exist, so replacing an existing file does not
            // normally happen.
            if (stream != null) Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /**
     * Adds keys the packaged defaults have and this file lacks, from this
     * file's source and from the English file, and saves once per session
     * when anything was added.
     */
    private void ergaenze() {
        boolean geaendert = ergaenzeAus(quelle());
        String englisch = "lang/EN/" + path;
        // For a DE file, keys are taken first from the DE defaults and then from English, so keys
        // shipped only in English are still added.
        if (!englisch.equals(quelle())) geaendert |= ergaenzeAus(englisch);

        // The pair is marked even when nothing changed. A later load of the same file in this
        // session may add keys in memory, but it does not save them.
        boolean neu = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (geaendert && neu) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    /**
     * Writes into {@code config} whatever {@code quelle} sets and the file
     * does not, with its comments - and reports whether it did.
     */
    private boolean ergaenzeAus(String quelle) {
        if (quelle == null) return false;
        InputStream stream = plugin.getResource(quelle);
        if (stream == null) return false;

        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(stream, StandardCharsets.UTF_8));
        // Keys under the user's own sections are left alone.
        Set<String> eigene = vorhandeneEigeneAbschnitte();
        boolean geaendert = false;
        // getKeys(true) lists every nested key. Sections are skipped so that only leaf values are
        // copied, and a partly filled section receives only the leaves it lacks.
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key)) continue;
            if (config.contains(key) || gehoertDemKaeufer(key, eigene)) continue;

            config.set(key, defaults.get(key));
            // The default's comments are copied along with the value, so the saved file explains
            // the new option.
            config.setComments(key, defaults.getComments(key));
            geaendert = true;
        }
        return geaendert;
    }

    /**
     * Moves a file from the old layout in the plugin folder to
     * {@code lang/EN/}, unless a file is already there - then the old one is
     * reported as no longer read.
     */
    private void holeAlteDatei() {
        // Shared files have no language folder, so there is no old layout to move them from.
        if (realPath.equals(path)) return;

        File old = new File(plugin.getDataFolder(), path);
        if (!old.isFile()) return;

        File neu = new File(plugin.getDataFolder(), "lang/EN/" + path);
        // When lang/EN/ already has the file, the old one stays in place, and the warning is given
        // once per plugin and file.
        if (neu.exists()) {
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any"
                        + " more. Edit " + realPath + " instead - your changes there are ignored.");
            }
            return;
        }

        try {
            neu.getParentFile().mkdirs();
            // If the file system cannot move atomically, the exception is caught below and the
            // file is created from the packaged defaults.
            Files.move(old.toPath(), neu.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/EN/" + path
                    + " - that is where anything with text in it lives now.");

            // Under another language, realPath points into that language's folder, which the moved
            // English file does not fill.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin) + ", so "
                        + realPath + " was created fresh from the plugin."
                        + " Anything you had changed is kept in lang/EN/" + path + " - copy it"
                        + " across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e
                    + " - starting from the packaged defaults.");
        }
    }

    /** Where this file really lives, relative to the data folder. */
    public String realPath() { return realPath; }

    /** The loaded file. */
    public YamlConfiguration yaml() {
        // Calling this before load throws instead of returning null.
        if (config == null) throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        return config;
    }

    /**
     * Writes the file, unless it failed to load.
     */
    public void save() {
        // This guard also covers ergaenze, which is called only when kaputt is false.
        if (kaputt) {
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML"
                    + " error and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            // Saving writes the comments set in ergaenzeAus together with the values.
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() { return file; }

    /** The path as the plugin asks for it. */
    public String path() { return path; }
}
