/*
 * Exercises the cache client end to end against a GridServer started in this JVM on a port the
 * system picks. One server and one GridConnection, opened before all tests and kept in static
 * fields, serve every test. Each test uses its own cache name so its objects stay apart from the
 * others'. Most tests call the public Cache API and check RequestStatus values, metadata and
 * client-cache statistics. A few reach below it through GridConnectionImpl to inspect the raw
 * descriptor that holds remote store names.
 */
package com.evtania.client;

import com.evtania.client.caching.ByteArrayKeyEncoder;
import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheBuilder;
import com.evtania.client.caching.CacheResponse;
import com.evtania.client.caching.CachedObjectMetadata;
import com.evtania.client.caching.ClientCache;
import com.evtania.client.caching.ClientCacheEntry;
import com.evtania.client.caching.ClientCacheEntryWeigher;
import com.evtania.client.caching.ClientCacheOptions;
import com.evtania.client.caching.ClientCacheStats;
import com.evtania.client.caching.CreatePolicy;
import com.evtania.client.caching.CreatePolicyBuilder;
import com.evtania.client.caching.GeoServerCoherencyPolicy;
import com.evtania.client.caching.GeoServerPushPolicy;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.caching.LRUClientCache;
import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.PreemptionPriority;
import com.evtania.client.caching.RandomEvictionClientCache;
import com.evtania.client.caching.ReadPolicy;
import com.evtania.client.caching.ReadPolicyBuilder;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.StringKeyCache;
import com.evtania.client.caching.StringKeyEncoder;
import com.evtania.client.caching.ValueFactory;
import com.evtania.client.caching.ValueFactoryResult;
import com.evtania.client.caching.VersionToken;
import com.evtania.client.caching.util.RemoteStoreNameFactory;
import com.evtania.client.messaging.messages.ReadObjectReply;
import com.evtania.gridserver.GridServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CacheTest {

    private static GridServer server;
    private static GridConnection connection;

    @BeforeAll
    static void connect() throws Exception {
        // Port 0 lets the system choose a free port, and getPort reports it for the connection
        // string below.
        server = GridServer.start(0);
        connection = GridConnection.connect("bootstrapGateways=127.0.0.1:" + server.getPort());
    }

    @AfterAll
    static void shutdown() throws Exception {
        // Existing connections are cleared while the server is still up, and only then is the
        // server closed.
        GridConnection.clearExistingConnections();
        server.close();
    }

    /**
     * Builds a cache with String values and the builder's default settings for the given name and
     * key type.
     */
    private static <K> Cache<K, String> cache(String name, Class<K> keyClass) {
        return new CacheBuilder<K, String>(connection, name, keyClass).build();
    }

    /**
     * retrieveAllKeys yields an Iterable in no stated order, so the keys are copied into a HashSet
     * to compare with Set.of.
     */
    private static <K> Set<K> setOf(Iterable<K> keys) {
        Set<K> set = new HashSet<>();
        keys.forEach(set::add);
        return set;
    }

    @Test
    void storesReadsAndRemovesObjects() throws Exception {
        Cache<String, String> cache = cache("store", String.class);

        assertEquals(RequestStatus.ObjectAdded, cache.add("a", "1").getStatus());
        // A second add of the same key is refused with ObjectExists instead of overwriting.
        assertEquals(RequestStatus.ObjectExists, cache.add("a", "other").getStatus());
        // addOrUpdate reports which of the two it did: ObjectAdded for a new key, ObjectUpdated
        // for an existing one.
        assertEquals(RequestStatus.ObjectAdded, cache.addOrUpdate("b", "2").getStatus());
        assertEquals(RequestStatus.ObjectUpdated, cache.addOrUpdate("b", "3").getStatus());
        assertEquals(RequestStatus.ObjectUpdated, cache.update("a", "4").getStatus());
        // update never creates a missing object.
        assertEquals(RequestStatus.ObjectNotFound, cache.update("missing", "5").getStatus());
        assertEquals("4", cache.read("a").getValue());
        assertEquals("3", cache.read("b").getValue());
        assertEquals(RequestStatus.ObjectNotFound, cache.read("missing").getStatus());

        // The async forms return futures, and get blocks until the grid answers.
        assertEquals(RequestStatus.ObjectAdded, cache.addAsync("c", "6").get().getStatus());
        CacheResponse<String, String> readAsync = cache.readAsync("c").get();
        assertEquals(RequestStatus.ObjectRetrieved, readAsync.getStatus());
        assertEquals("6", readAsync.getValue());

        assertEquals(RequestStatus.ObjectRemoved, cache.remove("a").getStatus());
        assertEquals(RequestStatus.ObjectNotFound, cache.read("a").getStatus());
        // clear drops every object of this cache, so b and c are gone as well.
        assertEquals(RequestStatus.CacheCleared, cache.clear().getStatus());
        assertEquals(RequestStatus.ObjectNotFound, cache.read("b").getStatus());
        assertEquals(RequestStatus.ObjectNotFound, cache.read("c").getStatus());

        // The one-second timeout applies only to the two objects added with this policy; kept uses
        // the cache defaults.
        CreatePolicy oneSecond = new CreatePolicyBuilder().setObjectTimeout(Duration.ofSeconds(1)).build();
        cache.add("short-1", "7", oneSecond);
        cache.add("short-2", "8", oneSecond);
        cache.add("kept", "9");
        assertEquals("7", cache.read("short-1").getValue());
        // Sleeping 1.5 s leaves half a second past the timeout before the reads.
        Thread.sleep(1500);
        assertEquals(RequestStatus.ObjectNotFound, cache.read("short-1").getStatus());
        assertEquals(RequestStatus.ObjectNotFound, cache.read("short-2").getStatus());
        assertEquals("9", cache.read("kept").getValue());
    }

    @Test
    void locksObjects() throws Exception {
        // Integer keys. Every lock below is taken and checked through the LockToken returned to
        // its holder.
        Cache<Integer, String> cache = cache("locks", Integer.class);

        CacheResponse<Integer, String> added = cache.addAndLock(1, "a");
        assertEquals(RequestStatus.ObjectAddedAndLocked, added.getStatus());
        LockToken first = added.getLockToken();
        // While the token from addAndLock is held, another readAndLock is refused.
        assertEquals(RequestStatus.ObjectAlreadyLocked, cache.readAndLock(1).getStatus());
        // readLocked with the holder's own token reads the value and keeps the lock.
        CacheResponse<Integer, String> relocked = cache.readLocked(1, first);
        assertEquals(RequestStatus.ObjectRetrievedAndLocked, relocked.getStatus());
        assertEquals("a", relocked.getValue());
        // updateAndRetainLock leaves the token valid, so the same token still works for
        // updateAndUnlock next.
        assertEquals(RequestStatus.ObjectUpdatedAndLockRetained, cache.updateAndRetainLock(1, "b", first).getStatus());
        assertEquals(RequestStatus.ObjectUpdatedAndUnlocked, cache.updateAndUnlock(1, "c", first).getStatus());

        // After updateAndUnlock the object is free, so a fresh lock succeeds and returns a new
        // token.
        CacheResponse<Integer, String> locked = cache.readAndLock(1);
        assertEquals(RequestStatus.ObjectRetrievedAndLocked, locked.getStatus());
        assertEquals("c", locked.getValue());
        assertEquals(RequestStatus.ObjectAlreadyLocked, cache.readAndLock(1).getStatus());

        cache.add(2, "d");
        CacheResponse<Integer, String> lock = cache.lock(2);
        assertEquals(RequestStatus.ObjectLocked, lock.getStatus());
        // Refreshing with the lock's own token reports ObjectLocked again.
        assertEquals(RequestStatus.ObjectLocked, cache.refreshLock(2, lock.getLockToken()).getStatus());
        // The token of object 1's lock does not hold object 2's.
        assertEquals(RequestStatus.WrongClient, cache.unlock(2, locked.getLockToken()).getStatus());
        // updateAndUnlock with the wrong token is refused the same way, and d stays unchanged, as
        // the last read shows.
        assertEquals(RequestStatus.WrongClient, cache.updateAndUnlock(2, "e", locked.getLockToken()).getStatus());
        assertEquals(RequestStatus.ObjectUnlocked, cache.unlock(2, lock.getLockToken()).getStatus());

        // removeLocked needs the current holder's token, which is the one from readAndLock above.
        assertEquals(RequestStatus.ObjectRemoved, cache.removeLocked(1, locked.getLockToken()).getStatus());
        assertEquals(RequestStatus.ObjectNotFound, cache.read(1).getStatus());
        assertEquals("d", cache.read(2).getValue());
    }

    @Test
    void updatesAndRemovesOptimistically() throws Exception {
        Cache<String, String> cache = cache("optimistic", String.class);
        cache.add("x", "1");
        cache.add("y", "1");

        // The version token reflects the object as read, and every successful update moves the
        // version on.
        VersionToken x1 = cache.read("x").getVersionToken();
        assertEquals(RequestStatus.ObjectUpdated, cache.updateOptimistic("x", "2", x1).getStatus());
        // x1 is stale after the update to 2, so a second update with it is refused.
        assertEquals(RequestStatus.ObjectVersionMismatch, cache.updateOptimistic("x", "3", x1).getStatus());
        VersionToken x2 = cache.read("x").getVersionToken();
        CreatePolicy policy = new CreatePolicyBuilder().build();
        // The overload taking a CreatePolicy checks the version the same way.
        assertEquals(RequestStatus.ObjectVersionMismatch, cache.updateOptimistic("x", "3", x1, policy).getStatus());
        assertEquals(RequestStatus.ObjectUpdated, cache.updateOptimistic("x", "3", x2, policy).getStatus());
        assertEquals("3", cache.read("x").getValue());

        VersionToken y1 = cache.read("y").getVersionToken();
        // A plain update also moves the version, which makes y1 stale.
        cache.update("y", "2");
        // The mismatch leaves y in place with its new value.
        assertEquals(RequestStatus.ObjectVersionMismatch, cache.removeOptimistic("y", y1).getStatus());
        assertEquals("2", cache.read("y").getValue());
        VersionToken y2 = cache.read("y").getVersionToken();
        assertEquals(RequestStatus.ObjectRemoved, cache.removeOptimistic("y", y2).getStatus());
        assertEquals(RequestStatus.ObjectNotFound, cache.read("y").getStatus());
    }

    /**
     * Each update form given the policy stores its timeout and priority. The later plain update of
     * a keeps them instead of resetting them to the defaults.
     */
    @Test
    void updatesApplyTheirPolicyAndPlainUpdatesKeepTheObjects() throws Exception {
        Cache<String, String> cache = cache("update-policy", String.class);
        CreatePolicy policy = new CreatePolicyBuilder().setObjectTimeout(Duration.ofSeconds(30))
                .setPreemptionPriority(PreemptionPriority.NotRemovable).build();
        List<String> keys = List.of("a", "b", "c", "d");
        for (String key : keys) {
            cache.add(key, "1");
        }

        assertEquals(RequestStatus.ObjectUpdated, cache.update("a", "2", policy).getStatus());
        assertEquals(RequestStatus.ObjectUpdated, cache.updateAsync("b", "2", policy).get().getStatus());
        // updateAndUnlock needs a lock token, so c is locked first.
        LockToken lock = cache.readAndLock("c").getLockToken();
        assertEquals(RequestStatus.ObjectUpdatedAndUnlocked, cache.updateAndUnlock("c", "2", lock, policy).getStatus());
        VersionToken version = cache.read("d").getVersionToken();
        assertEquals(RequestStatus.ObjectUpdated, cache.updateOptimistic("d", "2", version, policy).getStatus());
        // This plain update without a policy is checked for a in the loop below.
        cache.update("a", "3");
        for (String key : keys) {
            CachedObjectMetadata<String> metadata = cache.getMetadata(key).getValue();
            // The key is passed as the assertion message so a failure names the object.
            assertEquals(Duration.ofSeconds(30), metadata.getTimeout(), key);
            assertEquals(PreemptionPriority.NotRemovable, metadata.getPreemptionPriority(), key);
        }
    }

    @Test
    void nullVersionTokenIsRefusedWithoutLocking() throws Exception {
        Cache<String, String> cache = cache("null-version", String.class);
        cache.add("x", "1");

        // Null version tokens are refused with IllegalArgumentException before any request changes
        // x.
        assertThrows(IllegalArgumentException.class, () -> cache.removeOptimistic("x", null));
        assertThrows(IllegalArgumentException.class,
                () -> cache.updateOptimistic("x", "2", null, new CreatePolicyBuilder().build()));
        // The status is ObjectLocked, not ObjectAlreadyLocked, which shows the refused calls left
        // x unlocked.
        assertEquals(RequestStatus.ObjectLocked, cache.lock("x").getStatus());
    }

    @Test
    void readOrAddCallsTheFactoryOnlyForMissingObjects() throws Exception {
        Cache<String, String> cache = cache("read-or-add", String.class);
        // Counts factory calls so the test can show when the factory ran.
        AtomicInteger calls = new AtomicInteger();
        ValueFactory<String, String> factory = key -> {
            calls.incrementAndGet();
            return new ValueFactoryResult<>("made-" + key);
        };
        ReadPolicy policy = new ReadPolicyBuilder().build();
        cache.add("present", "stored");

        assertEquals("stored", cache.readOrAdd("present", factory, policy).getValue());
        // A present object is returned as stored, and the factory is not called.
        assertEquals(0, calls.get());
        CacheResponse<String, String> made = cache.readOrAdd("missing", factory, policy);
        // A missing object is made by the factory, added under its key and returned with
        // ObjectAdded.
        assertEquals(RequestStatus.ObjectAdded, made.getStatus());
        assertEquals("made-missing", made.getValue());
        assertEquals(1, calls.get());
        assertEquals("made-missing", cache.read("missing").getValue());

        // readAndLockOrAdd locks a present object without calling the factory, so the count stays
        // at 1 until other is made.
        CacheResponse<String, String> lockedPresent = cache.readAndLockOrAdd("present", factory, policy);
        assertEquals(RequestStatus.ObjectRetrievedAndLocked, lockedPresent.getStatus());
        assertEquals("stored", lockedPresent.getValue());
        CacheResponse<String, String> lockedMade = cache.readAndLockOrAdd("other", factory, policy);
        assertEquals(RequestStatus.ObjectAddedAndLocked, lockedMade.getStatus());
        // A newly added object comes back locked, with a token that has a value.
        assertTrue(lockedMade.getLockToken().hasValue());
        assertEquals(2, calls.get());
        // The lock from readAndLockOrAdd is still held.
        assertEquals(RequestStatus.ObjectAlreadyLocked, cache.readAndLock("other").getStatus());
    }

    @Test
    void metadataHoldsTheTimeoutParentsAndPolicy() throws Exception {
        // Builder settings become the defaults of objects added without their own policy. The 90 s
        // timeout and both geo policies show in the metadata below.
        Cache<String, String> cache = new CacheBuilder<String, String>(connection, "metadata", String.class)
                .objectTimeout(Duration.ofSeconds(90))
                .geoServerPushPolicy(GeoServerPushPolicy.Disabled)
                .geoServerCoherencyPolicy(GeoServerCoherencyPolicy.Poll)
                .build();
        // The parent keys are given as a list and come back from getMetadata as a set.
        cache.add("child", "c", List.of("parent-1", "parent-2", "parent-3"));
        cache.add("orphan", "o");

        CachedObjectMetadata<String> child = cache.getMetadata("child").getValue();
        assertEquals(Duration.ofSeconds(90), child.getTimeout());
        assertEquals(Set.of("parent-1", "parent-2", "parent-3"), child.getParentKeys());
        // With geo push disabled, replication is reported as not allowed while remote access stays
        // allowed.
        assertFalse(child.getAllowReplication());
        assertTrue(child.getAllowRemoteAccess());
        assertEquals(GeoServerCoherencyPolicy.Poll, child.getGeoServerCoherencyPolicy());
        assertTrue(cache.getMetadata("orphan").getValue().getParentKeys().isEmpty());
        // Metadata of a missing key comes back with ObjectNotFound instead of an exception.
        assertEquals(RequestStatus.ObjectNotFound, cache.getMetadata("missing").getStatus());
    }

    @Test
    void clientCachesServeReadsWithinTheCoherencyInterval() throws Exception {
        // Weighs each client-cache entry by its size, so the LRU bound below is a total of sizes.
        ClientCacheEntryWeigher<String, String> bySize = new ClientCacheEntryWeigher<>() {
            @Override
            public int evaluateEntryWeight(ClientCacheEntry<String, String> entry) {
                return entry.size();
            }
        };
        // Three client caches are tried: LRU bounded by weight, random eviction bounded at 100,
        // and null, which leaves the builder's default. Each gets its own cache name from its
        // index, near-0 to near-2.
        List<ClientCache<String, String>> clientCaches = new ArrayList<>();
        clientCaches.add(new LRUClientCache<>(1_000_000, bySize));
        clientCaches.add(new RandomEvictionClientCache<>(100));
        clientCaches.add(null); // the default client cache
        for (ClientCache<String, String> clientCache : clientCaches) {
            String name = "near-" + clientCaches.indexOf(clientCache);
            // Reads through near may be served from its client cache for up to 60 s without asking
            // the grid.
            Cache<String, String> near = new CacheBuilder<String, String>(connection, name, String.class)
                    .clientCache(clientCache)
                    .clientCacheCoherencyIntervalMs(60_000)
                    .build();
            // direct has the same name, so it reaches the same grid objects, but it keeps no
            // client copies.
            Cache<String, String> direct = new CacheBuilder<String, String>(connection, name, String.class)
                    .clientCacheOptions(ClientCacheOptions.Disable)
                    .build();
            near.add("a", "1");
            near.add("b", "1");

            // Updates through direct change the grid but not near's client copies, so near still
            // reads 1 within the interval.
            direct.update("a", "changed elsewhere");
            direct.update("b", "changed elsewhere");
            assertEquals("1", near.read("a").getValue(), name);
            assertEquals("1", near.read("b").getValue(), name);

            // near's own updates replace its client copies and reach the grid, which direct then
            // reads.
            near.update("a", "2");
            near.update("b", "3");
            assertEquals("2", near.read("a").getValue(), name);
            assertEquals("3", near.read("b").getValue(), name);
            assertEquals("3", direct.read("b").getValue(), name);
            // clear also empties near's client cache, so a is not served from a stale copy.
            near.clear();
            assertEquals(RequestStatus.ObjectNotFound, near.read("a").getStatus(), name);
        }

        // DeepCopy makes every read of a cached value return a new instance, which assertNotSame
        // checks for two keys.
        Cache<String, String> copies = new CacheBuilder<String, String>(connection, "near-copies", String.class)
                .clientCacheCoherencyIntervalMs(60_000)
                .clientCacheOptions(ClientCacheOptions.DeepCopy)
                .build();
        copies.add("a", "1");
        copies.add("b", "2");
        assertEquals("1", copies.read("a").getValue());
        assertNotSame(copies.read("a").getValue(), copies.read("a").getValue());
        assertNotSame(copies.read("b").getValue(), copies.read("b").getValue());
    }

    @Test
    void lruClientCacheReplacesEntriesAndCountsOnlySizeEvictions() throws Exception {
        LRUClientCache<String, String> lru = new LRUClientCache<>(1_000_000, new ClientCacheEntryWeigher<>() {
            @Override
            public int evaluateEntryWeight(ClientCacheEntry<String, String> entry) {
                return entry.size();
            }
        });
        // The same LRU instance is passed to the builder so its statistics can be read afterwards.
        Cache<String, String> cache = new CacheBuilder<String, String>(connection, "lru", String.class)
                .clientCache(lru).clientCacheCoherencyIntervalMs(60_000).build();
        cache.add("a", "1");
        cache.update("a", "2");
        assertEquals("2", cache.read("a").getValue());
        cache.remove("a");
        ClientCacheStats stats = lru.getStats();
        // The add counts one insert, the update one update and the read one hit. The remove takes
        // the entry out without being counted as an eviction.
        assertEquals(1, stats.getInsertCount());
        assertEquals(1, stats.getUpdateCount());
        assertEquals(1, stats.getHitCount());
        assertEquals(0, stats.getEvictionCount());
    }

    @Test
    void keysRoundTrip() throws Exception {
        Cache<String, String> strings = cache("string-keys", String.class);
        strings.add("alpha", "1");
        strings.add("beta", "2");
        // A second connection with a different connection string must list the keys written
        // through the first one.
        GridConnection second = GridConnection.connect(
                "bootstrapGateways=127.0.0.1:" + server.getPort() + ";maxPoolSize=2");
        Cache<String, String> elsewhere = new CacheBuilder<String, String>(second, "string-keys", String.class).build();
        assertEquals(Set.of("alpha", "beta"), setOf(elsewhere.retrieveAllKeys()));

        Cache<Integer, String> ints = cache("int-keys", Integer.class);
        ints.add(7, "seven");
        // Negative int keys round-trip too.
        ints.add(-8, "minus eight");
        assertEquals("seven", ints.read(7).getValue());
        assertEquals(Set.of(7, -8), setOf(ints.retrieveAllKeys()));

        Cache<UUID, String> uuids = cache("uuid-keys", UUID.class);
        UUID u1 = UUID.randomUUID();
        UUID u2 = UUID.randomUUID();
        uuids.add(u1, "u1");
        uuids.add(u2, "u2");
        assertEquals("u2", uuids.read(u2).getValue());
        assertEquals(Set.of(u1, u2), setOf(uuids.retrieveAllKeys()));

        // Byte-array keys go through an explicit ByteArrayKeyEncoder.
        Cache<byte[], String> bytes = new CacheBuilder<byte[], String>(connection, "byte-keys",
                new ByteArrayKeyEncoder(), byte[].class).build();
        byte[] b1 = new byte[32];
        byte[] b2 = new byte[32];
        Arrays.fill(b1, (byte) 1);
        Arrays.fill(b2, (byte) 2);
        bytes.add(b1, "b1");
        bytes.add(b2, "b2");
        // A clone is looked up, so keys match by content, not by array identity.
        assertEquals("b1", bytes.read(b1.clone()).getValue());
        // Arrays compare by identity, so each key is wrapped in a ByteBuffer, whose equals
        // compares contents.
        Set<ByteBuffer> byteKeys = new HashSet<>();
        bytes.retrieveAllKeys().forEach(k -> byteKeys.add(ByteBuffer.wrap(k)));
        assertEquals(Set.of(ByteBuffer.wrap(b1), ByteBuffer.wrap(b2)), byteKeys);
        // A cache built with byte[].class and no encoder reaches the same grid objects, as reading
        // b2 shows.
        Cache<byte[], String> builtIn = cache("byte-keys", byte[].class);
        assertEquals(RequestStatus.ObjectAdded, builtIn.add(new byte[32], "b0").getStatus());
        assertEquals("b2", builtIn.read(b2).getValue());
        // Byte[] is not accepted as a key class.
        assertThrows(IllegalArgumentException.class, () -> cache("byte-keys", Byte[].class));
    }

    @Test
    void aStringKeyNotYetOnTheGridIsAskedForAgain() throws Exception {
        // keys is the StringKeyCache under test. The encoder below uses a separate one, so keys
        // first meets the hash in the lookup.
        StringKeyCache keys = new StringKeyCache(connection, "late-keys", 100, false);
        byte[] hashed = new StringKeyEncoder(new StringKeyCache(connection, "late-keys", 0, false)).encode("late").keyBytes();
        // This lookup runs before late exists on the grid, and its result is ignored.
        keys.get(hashed);
        cache("late-keys", String.class).add("late", "v");

        // The earlier miss is not kept: the later lookup asks the grid again and finds the string.
        assertEquals("late", keys.get(hashed));
    }

    @Test
    void remoteStoreNamesOfTwoCachesAreBothRegistered() throws Exception {
        // Two builders for the same cache name each register a remote store name, and both must
        // end up in the one descriptor.
        Cache<String, String> east = new CacheBuilder<String, String>(connection, "geo", String.class)
                .addRemoteStoreName("east").build();
        new CacheBuilder<String, String>(connection, "geo", String.class).addRemoteStoreName("west").build();

        // The descriptor is read and locked through the raw request so its bytes and lock token
        // can be checked.
        ReadObjectReply reply = ((GridConnectionImpl) connection).submitRequestSync(
                RemoteStoreNameFactory.readAndLockRemoteStoreDescriptor(east.getAppId()));
        assertEquals(RequestStatus.ObjectRetrievedAndLocked, reply.getRequestStatus());
        byte[] descriptor = reply.value();
        // The little-endian int at offset 8 counts the names, here 2.
        assertEquals(2, ByteBuffer.wrap(descriptor).order(ByteOrder.LITTLE_ENDIAN).getInt(8));
        // Names are zero-terminated UTF-8, with east at offset 12 and west at offset 92.
        assertArrayEquals("east\0".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(descriptor, 12, 17));
        assertArrayEquals("west\0".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(descriptor, 92, 97));

        // A shorter name written over a slot leaves none of the longer one behind.
        ((GridConnectionImpl) connection).submitRequestSync(RemoteStoreNameFactory.updateRemoteStores(
                east.getAppId(), List.of("eu", "west"), descriptor, reply.getLockToken()));
        // Reads the descriptor again after the update to eu and west.
        descriptor = ((GridConnectionImpl) connection).submitRequestSync(
                RemoteStoreNameFactory.readAndLockRemoteStoreDescriptor(east.getAppId())).value();
        // eu is followed by three zero bytes where the rest of east used to be.
        assertArrayEquals("eu\0\0\0".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(descriptor, 12, 17));
    }
}
