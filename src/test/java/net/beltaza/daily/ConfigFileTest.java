/*
 * ConfigFile as the plugin uses it on start: an old flat settings.yml moved and completed, a menu
 * file with a YAML error left alone, and a language without a translation falling back to English.
 */
package net.beltaza.daily;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.beltaza.daily.lib.config.ConfigFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks how ConfigFile behaves when the plugin starts, with files placed in plugins/SKDaily
 * before the host starts. An old settings.yml at the folder root is moved into lang/EN and gets
 * the missing default keys, but no defaults are added inside the user's bonus permissions. A menu
 * file with a YAML error is neither loaded nor overwritten, and the defaults run instead. A
 * language with no shipped translation gets copies of the English files and one warning. Each
 * test's start writes its file and starts a fresh host, and stop shuts that host down.
 */
class ConfigFileTest {

    @TempDir
    File root;
    Started s;

    private void start(String path, String text) throws Exception {
        // The file is written before Started is built, so the plugin finds it on its first load,
        // as it would on a real server.
        Started.write(new File(root, "plugins/SKDaily"), path, text);
        s = new Started(root);
    }

    @AfterEach
    void stop() {
        s.host.stop();
    }

    @Test
    void anOldFlatSettingsFileMovesAndGetsTheMissingKeysButNotInTheUsersSection() throws Exception {
        // The user's file sets only a prefix and a gold bonus of 3, so every other key has to come
        // from the shipped defaults.
        start("settings.yml", "prefix: \"&bMine &8» &7\"\nbonus:\n  permissions:\n    gold: 3\n");
        assertFalse(new File(s.folder, "settings.yml").exists());
        String text = s.read("lang/EN/settings.yml");
        assertTrue(text.contains("# What bare /daily does: menu, claim, or both (claim, then open the menu).\n"
                + "daily-command: menu\n"), text);
        // The shipped defaults name vip and mvp bonuses; neither may be merged into the user's own
        // permissions section.
        assertFalse(text.contains("vip") || text.contains("mvp"), text);
        s.type("join Alice");
        s.type("cmd Alice daily claim");
        // The colour codes are stripped from the custom prefix, which shows that the moved file is
        // the one actually in use.
        s.saw("Alice", "Mine » You claimed day 1!");
    }

    @Test
    void aFileWithAYamlErrorIsLeftAloneAndTheDefaultsRun() throws Exception {
        // The title's quote is never closed and the list is never ended, so the YAML cannot be
        // parsed.
        String broken = "menu:\n  title: \"&8Mine\n  layout: [\n";
        start("lang/EN/menu-daily.yml", broken);
        s.logged("lang/EN/menu-daily.yml has a YAML error and was NOT loaded");
        s.type("join Alice");
        s.type("cmd Alice daily");
        s.saw("Alice", "menu opens: Daily rewards");
        // A second ConfigFile for the same broken file is loaded and saved; the text on disk must
        // still match byte for byte.
        ConfigFile file = new ConfigFile(s.plugin, "menu-daily.yml").load(true, "items");
        file.save();
        assertEquals(broken, s.read("lang/EN/menu-daily.yml"));

        // Once the error is fixed, loading again with the same arguments completes the file, so
        // the missing layout key appears.
        Started.write(s.folder, "lang/EN/menu-daily.yml", "menu:\n  title: \"&8Mine\"\n");
        file.load(true, "items");
        assertTrue(s.read("lang/EN/menu-daily.yml").contains("layout:"));
    }

    @Test
    void aLanguageWithoutTranslationCopiesEnglishAndWarnsOnce() throws Exception {
        start("config.yml", "language: DE\n");
        s.type("console daily reload");
        for (String file : new String[] {"settings.yml", "menu-daily.yml"}) {
            assertEquals(Started.shipped("lang/EN/" + file), s.read("lang/DE/" + file));
        }
        // The reload loads every file again, yet the warning may still be logged only once.
        assertEquals(1, s.log.stream().filter(line -> line.contains("No DE translation shipped")).count(), s.log.toString());
    }
}
