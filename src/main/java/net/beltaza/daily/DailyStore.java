/*
 * Keeps each player's daily record in a cache in front of the storage backend and runs every read,
 * write and lookup as a task on a single worker thread. Writes bump a per-player generation
 * counter and update the cache at once; reads remember the generation they started with and are
 * cached only if it is unchanged and, for load, the player is still online. fresh hands its result
 * with its generation to the caller, who later calls remember to cache it. Failed saves are kept
 * in a map and written again by shutdown, which must run last, after the worker is drained.
 */
package net.beltaza.daily;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.beltaza.daily.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * The daily streaks: a tiny {@code UUID -> DailyRecord} table behind the shared
 * {@link Storage}.
 *
 * <p>Every write bumps the player's {@code generation}; a read that started
 * before a write is not cached, so a stale read never replaces a newer record.
 *
 * <p>Everything runs on ONE worker thread, so writes reach the storage in the
 * order they happened. Callbacks are invoked on that worker thread.
 *
 * <p>A read that fails for {@link #fresh} is reported to the caller, so a
 * claim is refused rather than guessed. Saves that fail are remembered and
 * written again on shutdown.
 */
final class DailyStore {

    /** Storage namespace of the daily records. */
    static final String NS = "daily-streaks";
    /**
     * Field names of a record's row in the storage namespace; read, fields and findByName must
     * agree on them.
     */
    private static final String F_LAST = "last";
    private static final String F_STREAK = "streak";
    private static final String F_TOTAL = "total";
    private static final String F_NAME = "name";

    private final Plugin plugin;
    private final Storage storage;

    /**
     * Concurrent maps because the main thread and the worker thread both touch them.
     */
    private final Map<UUID, DailyRecord> cache = new ConcurrentHashMap<>();
    /** Bumped on every write to a player - reads that started earlier are not cached. */
    private final Map<UUID, AtomicLong> generation = new ConcurrentHashMap<>();
    /** Players currently on the server - only their reads are cached. */
    private final Set<UUID> online = ConcurrentHashMap.newKeySet();
    /** Saves that reported an error - written again on shutdown. */
    private final Map<UUID, DailyRecord> failed = new ConcurrentHashMap<>();
    /** Hands out every generation, so a counter made anew after a quit never repeats an older one. */
    private final AtomicLong sequence = new AtomicLong();

    /**
     * One thread, so tasks run strictly in submission order: a save submitted before a read is
     * written before that read runs.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "SKDaily-Storage"));

    DailyStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    // --------------------------------------------------------------- reads --

    /** The fetched record, or {@code null} while none has arrived yet. */
    DailyRecord cached(UUID id) {
        return cache.get(id);
    }

    /** The version of the newest write to {@code id} known so far. */
    private long gen(UUID id) {
        // A player with no counter yet gets one starting at a value no read has captured.
        return generation.computeIfAbsent(id, x -> new AtomicLong(sequence.incrementAndGet())).get();
    }

    /** Supersede every read which started before this write. */
    private void bump(UUID id) {
        generation.computeIfAbsent(id, x -> new AtomicLong()).set(sequence.incrementAndGet());
    }

    /** Remember {@code id} as online - {@link #load} caches only for those. */
    void joined(UUID id) {
        online.add(id);
    }

    /** Forget {@code id} - the record is fetched anew next time. */
    void quit(UUID id) {
        online.remove(id);
        cache.remove(id);
        // Dropping the counter too keeps the map from growing with every player who ever joined.
        generation.remove(id);
    }

    /**
     * Read {@code id} off the main thread and remember the result for
     * {@link #cached} - unless the player left or the record was superseded
     * in the meantime. The result is passed to {@code done} on the worker
     * thread either way; a failed read is only logged.
     */
    void load(UUID id, Consumer<DailyRecord> done) {
        // Captured on the calling thread before the task is queued, so a save submitted after this
        // call is seen as newer.
        long gen = gen(id);
        submit(() -> {
            DailyRecord record = read(id);
            // A player who quit meanwhile is not cached, and a write since the read started means
            // this record may be older than the cached one.
            if (online.contains(id) && gen(id) == gen) {
                cache.put(id, record);
            }
            if (done != null) {
                done.accept(record);
            }
        }, "read the daily record of " + id);
    }

    /**
     * A record read off the main thread: hand it to {@link #remember} and it
     * becomes {@link #cached}. The {@code generation} rides along so the
     * remember can tell whether anything wrote in the meantime.
     */
    record Fresh(DailyRecord record, long generation) {
    }

    /**
     * Read {@code id} off the main thread and pass the result to {@code done}
     * on the worker thread. A read that cannot be made - the storage fails or
     * the worker is shutting down - is reported to {@code failed} instead.
     */
    void fresh(UUID id, Consumer<Fresh> done, Consumer<RuntimeException> failed) {
        // Same generation capture as load, but the cache decision is left to remember.
        long gen = gen(id);
        Runnable read = () -> {
            DailyRecord record;
            try {
                record = read(id);
            } catch (RuntimeException error) {
                plugin.getLogger().log(Level.WARNING,
                        "Could not read the daily record of " + id
                        + " - the claim was refused, nothing was handed out", error);
                failed.accept(error);
                return;
            }
            done.accept(new Fresh(record, gen));
        };
        try {
            // Goes straight to the worker rather than through submit, so a rejection reaches the
            // failed callback instead of only being logged.
            worker.execute(read);
        } catch (RejectedExecutionException late) {
            // The worker runs no more tasks - without this the caller would
            // never get an answer.
            failed.accept(late);
        }
    }

    /** Keep a record fetched by {@link #fresh} - unless anything superseded the read. */
    boolean remember(UUID id, Fresh fresh) {
        // Any save or reset since fresh started makes the read stale; false tells the caller the
        // record was not cached.
        if (gen(id) != fresh.generation()) {
            return false;
        }
        cache.put(id, fresh.record());
        return true;
    }

    // -------------------------------------------------------------- writes --

    /**
     * Persist {@code record} for {@code id} (off the main thread) and make it
     * the cached copy right away.
     */
    void save(UUID id, DailyRecord record) {
        // Bumping before the cache update means any read already in flight fails its generation
        // check and cannot overwrite this record.
        bump(id);
        cache.put(id, record);
        // The field map is built now on the calling thread, so the worker writes exactly the
        // values of this call.
        Map<String, String> fields = fields(record);
        submit(() -> {
            try {
                storage.write(NS, id.toString(), fields);
                storage.flush();
                // Clears an earlier failure for this player, because the newer record replaces it.
                failed.remove(id);       // this very record is on disk now
            } catch (RuntimeException error) {
                failed.put(id, record);     // written again on shutdown
                // Rethrown so submit logs the failure with the save's context.
                throw error;
            }
        }, "save the daily record of " + record.name() + " (" + id + ") "
                + "- it is written again on shutdown");
    }

    /** Forget everything about {@code id} (off the main thread), then run {@code done} on the worker thread. */
    void reset(UUID id, Runnable done) {
        bump(id);
        // Only a cached player is set to EMPTY; an uncached one stays absent and is read anew
        // later.
        cache.computeIfPresent(id, (key, old) -> DailyRecord.EMPTY);
        // Removed so shutdown does not write a failed save back after the reset.
        failed.remove(id);
        submit(() -> {
            // Again on the worker: a save queued before the reset may have failed since.
            failed.remove(id);
            storage.delete(NS, id.toString());
            storage.flush();
            if (done != null) {
                done.run();
            }
        }, "reset the daily record of " + id);
    }

    // ------------------------------------------------------ lookup by name --

    /**
     * The UUID of a recorded player with this name, ignoring case (looked up
     * off the main thread, the answer passed to {@code done} on the worker
     * thread), {@code null} when none is.
     */
    void findByName(String name, Consumer<UUID> done) {
        submit(() -> {
            // Compares lowercased with Locale.ROOT on both sides, so matching does not change with
            // the server locale.
            String wanted = name.toLowerCase(Locale.ROOT);
            UUID found = null;
            for (Map.Entry<String, Map<String, String>> row : storage.readAll(NS).entrySet()) {
                if (row.getValue().getOrDefault(F_NAME, "").toLowerCase(Locale.ROOT).equals(wanted)) {
                    try {
                        found = UUID.fromString(row.getKey());
                    } catch (IllegalArgumentException ignored) {
                        // A row whose key is not a valid UUID is skipped and the search goes on
                        // with the next row.
                        continue;
                    }
                    // Stops at the first valid match; if several rows share the name, which one
                    // wins depends on the order readAll returns.
                    break;
                }
            }
            done.accept(found);
        }, "look up the daily record of " + name);
    }

    // -------------------------------------------------------------- helper --

    private DailyRecord read(UUID id) {
        Map<String, String> row = storage.read(NS, id.toString());
        if (row.isEmpty()) {
            // An empty row is treated as a player who never claimed, not as an error.
            return DailyRecord.EMPTY;       // never claimed
        }
        return new DailyRecord(number(row.get(F_LAST)),
                (int) number(row.get(F_STREAK)),
                (int) number(row.get(F_TOTAL)),
                row.getOrDefault(F_NAME, ""));
    }

    private static Map<String, String> fields(DailyRecord record) {
        Map<String, String> fields = new HashMap<>();
        fields.put(F_LAST, String.valueOf(record.last()));
        fields.put(F_STREAK, String.valueOf(record.streak()));
        fields.put(F_TOTAL, String.valueOf(record.total()));
        fields.put(F_NAME, record.name() == null ? "" : record.name());
        return fields;
    }

    /** A stored number, or 0 for a missing, garbled or negative one. */
    private static long number(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        try {
            // Trims and clamps: " 12 " gives 12 and "-5" gives 0.
            return Math.max(0, Long.parseLong(text.trim()));
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    /**
     * Every queued task is wrapped so a RuntimeException is logged with errorContext instead of
     * escaping into the executor.
     */
    private void submit(Runnable task, String errorContext) {
        try {
            worker.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException error) {
                    plugin.getLogger().log(Level.WARNING, "Could not " + errorContext, error);
                }
            });
        } catch (RejectedExecutionException shuttingDown) {
            // execute throws RejectedExecutionException once shutdown has begun; the task is
            // dropped and only a warning remains.
            plugin.getLogger().warning("Could not " + errorContext + ": the plugin is shutting down.");
        }
    }

    /** Drain the worker, write any save that failed, flush, close the backend. */
    void shutdown() {
        // Stops new tasks but lets queued ones, including pending saves, finish.
        worker.shutdown();
        try {
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Daily records did not finish saving within 5s.");
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and carries on, so failed saves are still written and
            // the storage is still closed.
            Thread.currentThread().interrupt();
        }
        // Saves that failed earlier are written again here. Any failure is
        // logged with the record's values, so a lost record can be rebuilt.
        for (Map.Entry<UUID, DailyRecord> entry : failed.entrySet()) {
            // Runs on the calling thread, after the worker was given up to 5 seconds to finish.
            try {
                storage.write(NS, entry.getKey().toString(), fields(entry.getValue()));
            } catch (RuntimeException error) {
                plugin.getLogger().log(Level.SEVERE,
                        "Daily record of " + entry.getValue().name() + " (" + entry.getKey() + ") could not be saved: "
                        + "last claim at " + entry.getValue().last()
                        + ", streak " + entry.getValue().streak(), error);
            }
        }
        try {
            storage.flush();        // everything written above reaches disk
        } catch (RuntimeException error) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not write the daily records on shutdown", error);
        }
        // Closed last, after the final flush.
        storage.close();
    }
}
