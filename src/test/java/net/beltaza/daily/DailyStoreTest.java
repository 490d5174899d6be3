/*
 * DailyStore in front of an in-memory storage: reads overtaken by a write are not cached, and a
 * save that failed is written again on shutdown unless the player was reset after it.
 */
package net.beltaza.daily;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.beltaza.daily.lib.storage.Storage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs DailyStore in front of Fake, an in-memory Storage, to test the order of reads and writes on
 * the store's worker. A read that a later save overtakes must not replace the newer record in the
 * cache, and the read that sees the older record is the one it answers with. A save that fails is
 * kept and written again on shutdown, unless the player is reset after it. Tests control timing by
 * swapping in an open hold future, which blocks reads until it completes. They wait for the worker
 * with a findByName lookup, which runs after everything queued before it.
 */
class DailyStoreTest {

    /** Rows in a map; {@code broken} makes writes throw, reads wait until {@code hold} is done. */
    static final class Fake implements Storage {
        /**
         * Rows are keyed by the player key alone and the namespace is ignored; the fields are the
         * string map the store writes.
         */
        final Map<String, Map<String, String>> rows = new ConcurrentHashMap<>();
        volatile boolean broken;
        /**
         * Volatile, so a hold that the test thread swaps in is seen by the worker's next read.
         */
        volatile CompletableFuture<Void> hold = CompletableFuture.completedFuture(null);

        public Map<String, String> read(String namespace, String key) {
            // Blocks the worker here until the test completes hold, which lets a save be queued
            // while a read is still open.
            hold.join();
            return rows.getOrDefault(key, Map.of());
        }

        public void write(String namespace, String key, Map<String, String> fields) {
            if (broken) {
                throw new IllegalStateException("disk full");
            }
            rows.put(key, fields);
        }

        public void delete(String namespace, String key) { rows.remove(key); }

        public Map<String, Map<String, String>> readAll(String namespace) { return rows; }

        public void flush() {}

        public void close() {}
    }

    @TempDir
    File root;
    Started s;
    final Fake fake = new Fake();
    DailyStore store;
    final UUID alice = UUID.randomUUID();

    @BeforeEach
    void start() throws Exception {
        s = new Started(root);
        store = new DailyStore(s.plugin, fake);
    }

    @AfterEach
    void stop() {
        // The hold is completed first, so that shutdown does not wait on a read the test left
        // blocked.
        fake.hold.complete(null);
        store.shutdown();
        s.host.stop();
    }

    /** Waits until the worker has run everything queued so far. */
    private void drain() throws Exception {
        CompletableFuture<UUID> done = new CompletableFuture<>();
        // The lookup for a name that has no record goes through the same queue, so its answer only
        // comes once earlier work is done.
        store.findByName("nobody", done::complete);
        done.get(5, TimeUnit.SECONDS);
    }

    @Test
    void aReadOvertakenByAWriteIsNotCached() throws Exception {
        DailyRecord saved = new DailyRecord(100, 1, 1, "Alice");
        CompletableFuture<DailyStore.Fresh> fresh = new CompletableFuture<>();
        store.fresh(alice, fresh::complete, fresh::completeExceptionally);
        store.save(alice, saved);
        // The save was queued after the fresh read, so the read's result is stale; remember
        // refuses it and the saved record stays cached.
        assertFalse(store.remember(alice, fresh.get(5, TimeUnit.SECONDS)));
        assertEquals(saved, store.cached(alice));

        store.joined(alice);
        fake.hold = new CompletableFuture<>();
        CompletableFuture<DailyRecord> loaded = new CompletableFuture<>();
        // The read is blocked while newer is saved, so load answers with the old stored record but
        // the cache keeps newer.
        store.load(alice, loaded::complete);
        DailyRecord newer = new DailyRecord(200, 2, 2, "Alice");
        store.save(alice, newer);
        fake.hold.complete(null);
        assertEquals(saved, loaded.get(5, TimeUnit.SECONDS));
        assertEquals(newer, store.cached(alice));

        UUID bob = UUID.randomUUID();
        fake.hold = new CompletableFuture<>();
        CompletableFuture<DailyRecord> stale = new CompletableFuture<>();
        store.load(bob, stale::complete);
        store.save(bob, new DailyRecord(300, 1, 1, "Bob"));
        // Bob quits and joins again while his first read is still blocked, so its empty result
        // must not enter the cache of the new session.
        store.quit(bob);
        store.joined(bob);
        fake.hold.complete(null);
        // The blocked read was queued before the save, so it finds no row and answers with EMPTY.
        assertEquals(DailyRecord.EMPTY, stale.get(5, TimeUnit.SECONDS));
        assertNull(store.cached(bob));
    }

    @Test
    void aFailedSaveIsWrittenOnShutdownUnlessResetAfterwards() throws Exception {
        UUID bob = UUID.randomUUID();
        fake.broken = true;
        store.save(alice, new DailyRecord(100, 3, 7, "Alice"));
        store.save(bob, new DailyRecord(100, 1, 1, "Bob"));
        drain();
        // Each failed save is logged with the player's name and UUID, and the message says the
        // record is written again on shutdown.
        s.logged("Could not save the daily record of Alice (" + alice + ") - it is written again on shutdown");
        UUID carol = UUID.randomUUID();
        fake.hold = new CompletableFuture<>();
        store.load(carol, null);
        store.save(carol, new DailyRecord(100, 1, 1, "Carol"));
        // Carol's save fails behind a blocked read and she is reset afterwards, so neither her
        // failed save nor any row may reach storage.
        store.reset(carol, null);
        fake.hold.complete(null);
        drain();
        fake.broken = false;
        // With writes working again, Bob is reset after his failed save, so shutdown must not
        // write it; only Alice's record is written.
        store.reset(bob, null);
        store.shutdown();
        // DailyRecord(100, 3, 7, "Alice") becomes the fields last=100, streak=3, total=7 and
        // name=Alice, all stored as strings.
        assertEquals(Map.of("last", "100", "streak", "3", "total", "7", "name", "Alice"), fake.rows.get(alice.toString()));
        assertNull(fake.rows.get(bob.toString()));
        assertNull(fake.rows.get(carol.toString()));
    }
}
