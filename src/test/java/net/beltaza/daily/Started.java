/*
 * SKDaily started on the console host the way a server starts it, in a folder of its own: tests
 * type the host's lines, set the plugin's clock, and read what players saw and what was logged.
 */
package net.beltaza.daily;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import consolehost.ConsoleHost;
import net.beltaza.daily.lib.config.ConfigFile;
import org.bukkit.scheduler.BukkitScheduler;

final class Started {

    final ConsoleHost host;
    final DailyPlugin plugin;
    final File folder;
    final List<String> log = new CopyOnWriteArrayList<>();
    /** Held, since the logging system keeps loggers only weakly and would drop the handler. */
    final Logger logger = Logger.getLogger("SKDaily");

    /** Starts the host in {@code root}, whose plugins/SKDaily may hold files from before. */
    Started(File root) throws Exception {
        // A new server session: ConfigFile forgets what it read and wrote in the last one.
        for (String session : List.of("LANGUAGES", "GEWARNT", "SCHON_GEMELDET", "SCHON_GESCHRIEBEN")) {
            Field field = ConfigFile.class.getDeclaredField(session);
            field.setAccessible(true);
            if (field.get(null) instanceof Map<?, ?> map) {
                map.clear();
            } else {
                ((Set<?>) field.get(null)).clear();
            }
        }
        recording(logger, log);
        host = new ConsoleHost(root, new PrintStream(OutputStream.nullOutputStream()));
        plugin = (DailyPlugin) host.load(getClass().getClassLoader());
        folder = plugin.getDataFolder();
        host.enable();
    }

    /** A logger whose messages go into {@code lines} instead of the console. */
    static Logger recording(Logger logger, List<String> lines) {
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        for (Handler old : logger.getHandlers()) {
            logger.removeHandler(old);
        }
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) { lines.add(record.getMessage()); }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    /** The plugin's clock stands at {@code instant}. */
    void at(String instant) {
        plugin.clock = Clock.fixed(Instant.parse(instant), ZoneOffset.UTC);
    }

    void later(Duration time) {
        plugin.clock = Clock.offset(plugin.clock, time);
    }

    /** Types a line, then lets the server tick and the storage work until neither has more to do. */
    void type(String line) throws Exception {
        host.type(line);
        BukkitScheduler scheduler = host.server.getScheduler();
        do {
            while (scheduler.tick() > 0 || !scheduler.isIdle()) {
                Thread.onSpinWait();
            }
            if (plugin.isEnabled()) {
                // The store's one worker thread reaches this lookup after everything queued before it.
                Field field = DailyPlugin.class.getDeclaredField("store");
                field.setAccessible(true);
                CountDownLatch drained = new CountDownLatch(1);
                ((DailyStore) field.get(plugin)).findByName("", found -> drained.countDown());
                drained.await(5, TimeUnit.SECONDS);
            }
        } while (!scheduler.isIdle());
    }

    List<String> seen(String player) {
        return host.player(player).seen;
    }

    void saw(String player, String text) {
        assertTrue(seen(player).stream().anyMatch(line -> line.contains(text)), player + " saw no '" + text + "' in " + seen(player));
    }

    void logged(String text) {
        assertTrue(log.stream().anyMatch(line -> line.contains(text)), "no log line '" + text + "' in " + log);
    }

    String read(String path) throws IOException {
        return Files.readString(new File(folder, path).toPath());
    }

    /** Replaces text in a file of the data folder. */
    void edit(String path, String from, String to) throws IOException {
        String text = read(path);
        assertTrue(text.contains(from), path + " has no '" + from + "'");
        write(folder, path, text.replace(from, to));
    }

    static void write(File folder, String path, String text) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** A file as the jar ships it. */
    static String shipped(String path) throws IOException {
        try (InputStream in = Started.class.getClassLoader().getResourceAsStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
