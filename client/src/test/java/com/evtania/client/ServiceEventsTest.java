/*
 * Exercises ServiceEvents handler registration against an in-process GridServer. Each test builds
 * a named cache on a fresh connection, registers an expiration, load, store or erase handler,
 * drives cache operations, then polls until the handler's side effects appear. Handlers run apart
 * from the test thread, so their results are gathered in concurrent sets and maps and checked
 * through await. Setup starts a new server and connection for every test, and teardown clears
 * existing connections before the server closes.
 */
package com.evtania.client;

import com.evtania.client.caching.BackingStoreMode;
import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheBuilder;
import com.evtania.client.caching.CacheEntryDisposition;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.ValueFactoryResult;
import com.evtania.gridserver.GridServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceEventsTest {

    /**
     * Reassigned by the down-and-up test to a server restarted on the same port, so teardown
     * always closes whichever instance is current.
     */
    private GridServer server;
    private GridConnection connection;

    @BeforeEach
    void connect() throws GridConnectException {
        // Port 0 lets the operating system pick a free port; getPort reports the one actually
        // bound, which the connection string then uses.
        server = GridServer.start(0);
        connection = GridConnection.connect("bootstrapGateways=127.0.0.1:" + server.getPort());
    }

    @AfterEach
    void shutdown() throws GridConnectException {
        GridConnection.clearExistingConnections();
        server.close();
    }

    private CacheBuilder<String, String> builder(String name) {
        return new CacheBuilder<String, String>(connection, name, String.class);
    }

    /**
     * Polls every 50 ms until the condition holds or 5 s pass, then asserts it once more, so a
     * condition that turns true at the last moment still passes and one that never does fails the
     * test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Lets a read be called inside a BooleanSupplier lambda, which cannot throw checked
     * exceptions; any failure becomes an unchecked IllegalStateException that fails the test out
     * of await.
     */
    private static RequestStatus status(Cache<String, String> cache, String key) {
        try {
            return cache.read(key).getStatus();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void expiredObjectsAreSavedOrRemovedAsTheHandlerSays() throws Exception {
        // A one-second object timeout makes both objects expire soon after they are added, well
        // inside await's 5 s limit.
        Cache<String, String> cache = builder("expiring").objectTimeout(Duration.ofSeconds(1)).build();
        Set<String> expired = ConcurrentHashMap.newKeySet();
        // The handler records every key it is given before answering, and keeps only "keep".
        ServiceEvents.setExpirationHandler(cache, (c, key) -> {
            expired.add(key);
            return key.equals("keep") ? CacheEntryDisposition.Save : CacheEntryDisposition.Remove;
        });

        cache.add("keep", "kept");
        cache.add("drop", "dropped");

        await(() -> expired.equals(Set.of("keep", "drop")));
        // Polled on its own because the handler records "drop" before returning Remove, so the
        // object can still exist when the first await succeeds.
        await(() -> status(cache, "drop") == RequestStatus.ObjectNotFound);
        // "keep" was saved on expiry, so it still reads back its original value.
        assertEquals("kept", cache.read("keep").getValue());
    }

    @Test
    void readOfMissingObjectsLoadsThemThroughTheValueFactory() throws Exception {
        Cache<String, String> cache = builder("loaded").build();
        AtomicInteger loads = new AtomicInteger();
        // The counter shows how many times the grid asked the handler for a value.
        ServiceEvents.setLoadObjectHandler(cache, key -> {
            loads.incrementAndGet();
            return new ValueFactoryResult<>("value of " + key);
        });

        assertEquals("value of a", cache.read("a").getValue());
        assertEquals("value of b", cache.read("b").getValue());
        // The second read of "a" must not reach the handler again, so three reads over two keys
        // leave the count at 2.
        assertEquals("value of a", cache.read("a").getValue());
        assertEquals(2, loads.get());
    }

    @Test
    void handlersSetWhileTheServerIsDownTakeEffectOnceItIsBack() throws Exception {
        // The first handler starts event handling; the next three fail while the server is down and are retried.
        ServiceEvents.setExpirationHandler(builder("first").build(), (c, key) -> CacheEntryDisposition.Save);
        // Built while the server is still up; only the handler registrations below happen while it
        // is down.
        Cache<String, String> cache = builder("registered-later").build();
        Map<String, String> stored = new ConcurrentHashMap<>();
        Set<String> erased = ConcurrentHashMap.newKeySet();
        // Kept so the server can restart on the port the connection was given.
        int port = server.getPort();
        server.close();
        ServiceEvents.setStoreObjectHandler(cache, stored::put);
        ServiceEvents.setEraseObjectHandler(cache, erased::add);
        ServiceEvents.setLoadObjectHandler(cache, key -> new ValueFactoryResult<>("value of " + key));
        server = GridServer.start(port);

        // Retry passes run 30 s apart; one that fails in a pass is tried again in the next.
        long deadline = System.currentTimeMillis() + 75000;
        String loaded = null;
        // Every pass repeats all three operations, since ones made before the handlers take effect
        // raise no events; 75 s covers two retry passes 30 s apart with margin.
        while (!("value of a".equals(loaded) && "2".equals(stored.get("b")) && erased.contains("c"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            loaded = cache.read("a").getValue();
            cache.addOrUpdate("b", "2");
            // "c" is added again each pass so each remove has an object to erase.
            cache.addOrUpdate("c", "3");
            cache.remove("c");
        }
        assertEquals("value of a", loaded);
        assertEquals("2", stored.get("b"));
        assertTrue(erased.contains("c"));
    }

    @Test
    void updatedObjectsReachTheStoreHandler() throws Exception {
        // WriteBehind with a one-second event interval sends changes to the store handler in
        // batches rather than per call.
        Cache<String, String> cache = builder("stored").backingStoreMode(BackingStoreMode.WriteBehind)
                .backingStoreEventInterval(Duration.ofSeconds(1)).build();
        Map<String, String> stored = new ConcurrentHashMap<>();
        // stored::put keeps only the last value per key, so the map ends with 10 and 20 whether or
        // not the first adds also reached the handler.
        ServiceEvents.setStoreObjectHandler(cache, stored::put);

        cache.add("a", "1");
        cache.add("b", "2");
        cache.update("a", "10");
        cache.update("b", "20");

        await(() -> stored.equals(Map.of("a", "10", "b", "20")));
    }

    @Test
    void removedObjectsReachTheEraseHandler() throws Exception {
        // Same WriteBehind setup without an interval, checking that removals reach the erase
        // handler.
        Cache<String, String> cache = builder("erased").backingStoreMode(BackingStoreMode.WriteBehind).build();
        Set<String> erased = ConcurrentHashMap.newKeySet();
        ServiceEvents.setEraseObjectHandler(cache, erased::add);

        cache.add("a", "1");
        cache.add("b", "2");
        cache.remove("a");
        cache.remove("b");

        await(() -> erased.equals(Set.of("a", "b")));
    }

    @Test
    void storeAndEraseHandlersAreCalledWithoutABackingStoreMode() throws Exception {
        // No backing store mode is set, yet both handlers must still be called.
        Cache<String, String> cache = builder("written-through").build();
        Map<String, String> stored = new ConcurrentHashMap<>();
        Set<String> erased = ConcurrentHashMap.newKeySet();
        ServiceEvents.setStoreObjectHandler(cache, stored::put);
        ServiceEvents.setEraseObjectHandler(cache, erased::add);

        cache.add("t1", "1");
        cache.add("t2", "2");
        await(() -> stored.equals(Map.of("t1", "1", "t2", "2")));
        // Removal waits until both stores are seen; the erased set must then hold t1 alone, since
        // t2 stays.
        cache.remove("t1");
        await(() -> erased.equals(Set.of("t1")));
    }

    @Test
    void deliveryResumesAfterAHandlerThrows() throws Exception {
        Cache<String, String> cache = builder("throwing").objectTimeout(Duration.ofSeconds(1)).build();
        Set<String> expired = ConcurrentHashMap.newKeySet();
        ServiceEvents.setExpirationHandler(cache, (c, key) -> {
            // Set.add returns true only the first time a key is seen, so the handler throws on the
            // first delivery of "bad" and returns Remove on any later one.
            if (expired.add(key) && key.equals("bad")) {
                throw new IllegalStateException("bad");
            }
            return CacheEntryDisposition.Remove;
        });

        cache.add("bad", "1");
        await(() -> expired.contains("bad"));
        // Added only after "bad" threw, so its expiry shows events keep flowing after a handler
        // exception.
        cache.add("good", "2");
        await(() -> expired.contains("good"));
    }

    @Test
    void nullCacheOrHandlerIsIgnored() throws Exception {
        Cache<String, String> cache = builder("ignored").build();

        ServiceEvents.setExpirationHandler(null, (c, key) -> CacheEntryDisposition.Save);
        ServiceEvents.setExpirationHandler(cache, null);
        ServiceEvents.setLoadObjectHandler(cache, null);
        ServiceEvents.setStoreObjectHandler(cache, null);
        ServiceEvents.setEraseObjectHandler(cache, null);

        // No subscriber for the cache's app id on the server shows that none of the five calls
        // registered anything.
        assertTrue(server.getEvents().subscribers(cache.getAppId()).isEmpty());
    }
}
