package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.Posted;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.event.SyncEvent;
import com.dorbefen.locationmanager.settings.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sync rules, one record at a time, against a server on this machine: what the server took is removed and the
 * result posted; what failed is released and the error posted. The program's own store stops at its hidden table
 * name (README), so the records here sit in a store of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSyncManagerTest {
    private HttpServer server;
    private final List<String> bodies = new ArrayList<>();
    /**
     * Each test sets this before calling sync, and the handler reads it on the server's thread
     * when the request arrives.
     */
    private int status;
    private final MemoryStore store = new MemoryStore();
    private LocationSyncManager manager;
    private Posted posted;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the URL, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            // The declared length is the exact byte count of the answer written below.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        Settings.init(service.getSharedPreferences("settings", Context.MODE_PRIVATE));
        Settings.load();
        // The URL carries the port chosen above, so every sync in these tests reaches this server.
        Settings.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/locations");
        manager = new LocationSyncManager(service, store);
        // One record with id 1, whose JSON holds 45.5; the accepted-record test looks for that
        // value in the sent body.
        store.records.add(new LocationRecord(store, 1, "u1", "{\"sample\":45.5}"));
        // Registered last, so setUp's own work adds nothing to the collected events.
        posted = Posted.register();
    }

    @After
    public void tearDown() {
        posted.unregister();
        server.stop(0);
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds in all, idling the main looper on
     * each pass so queued callbacks run. The final assertTrue fails the test if the condition
     * never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void acceptedRecordIsRemovedAndTheResultPosted() throws Exception {
        // A 200 answer should remove the record. The wait for the SyncEvent gives the response
        // time to be handled before the store is checked.
        status = 200;
        manager.sync();
        await(() -> !posted.of(SyncEvent.class).isEmpty());

        assertTrue(bodies.get(0).contains("45.5"));
        assertTrue(store.records.isEmpty());
        assertFalse(manager.isSyncing());
    }

    @Test
    public void failedRecordIsReleasedAndTheErrorPosted() throws Exception {
        // With a 500 answer the record stays in records, but it must have left locked so that a
        // later fetchFirst can hand it out again.
        status = 500;
        manager.sync();
        await(() -> !posted.of(VolleyError.class).isEmpty());

        assertEquals(1, store.records.size());
        assertFalse(store.locked.contains(store.records.get(0)));
        assertFalse(manager.isSyncing());
    }

    /** The test's own store: records in a list, those handed out for a sync locked until removed or released. */
    static class MemoryStore implements LocationStore {
        final List<LocationRecord> records = new ArrayList<>();
        final List<LocationRecord> locked = new ArrayList<>();

        /**
         * Returns the first record that isn't already locked and locks it, or null when the list
         * is empty or every record is locked. Locks are matched through contains, that is, by
         * equals.
         */
        public LocationRecord fetchFirst() {
            for (LocationRecord record : records) {
                if (!locked.contains(record)) {
                    locked.add(record);
                    return record;
                }
            }
            return null;
        }
        /**
         * Unlocks the record and reports whether it was in records.
         */
        public boolean deleteRecord(LocationRecord record) { locked.remove(record); return records.remove(record); }
        /**
         * Reports whether the record was locked before this release.
         */
        public boolean markUnprocessed(LocationRecord record) { return locked.remove(record); }
        public List getAll() { return records; }
        /**
         * The batch and bulk methods throw, so a sync that reaches them fails the test visibly
         * instead of acting on nothing.
         */
        public List fetchAndMark(Integer maxBatchSize) { throw new UnsupportedOperationException(); }
        public boolean markListUnprocessed(List list) { throw new UnsupportedOperationException(); }
        public boolean markAllUnprocessed() { throw new UnsupportedOperationException(); }
        public boolean insert(JSONObject location, int maxRecords) { throw new UnsupportedOperationException(); }
        public void deleteBefore(int days) { throw new UnsupportedOperationException(); }
        public void deleteRecords(List list) { throw new UnsupportedOperationException(); }
        public boolean deleteAll() { throw new UnsupportedOperationException(); }
        public int count() { return records.size(); }
        public void close() { }
    }
}
