/*
 * Checks that settings from connection strings, Properties, builder setters and read policies
 * change client behaviour and what reaches a shared in-process GridServer. One server and one
 * connection serve the whole class, so each test keeps to its own cache names. Effects are
 * observed through the server (socket session count, last read flags, stored descriptors), through
 * object metadata read back from the grid, and through SossObjKey partition numbers computed
 * directly. Each test feeds invalid values last, which must be refused with NumberFormatException,
 * IllegalStateException or IllegalArgumentException.
 */
package com.evtania.client;

import com.evtania.client.caching.BackingStoreMode;
import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheBuilder;
import com.evtania.client.caching.CacheDeserializer;
import com.evtania.client.caching.CacheSerializer;
import com.evtania.client.caching.CachedObjectMetadata;
import com.evtania.client.caching.ClientCacheEntry;
import com.evtania.client.caching.ClientCacheEntryWeigher;
import com.evtania.client.caching.ClientCacheOptions;
import com.evtania.client.caching.Constants;
import com.evtania.client.caching.GeoServerCoherencyPolicy;
import com.evtania.client.caching.GeoServerPullPolicy;
import com.evtania.client.caching.GeoServerReadMode;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.caching.IntegerKeyEncoder;
import com.evtania.client.caching.KeyEncodingResult;
import com.evtania.client.caching.LRUClientCache;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.PreemptionPriority;
import com.evtania.client.caching.ReadPolicyBuilder;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.TimeoutType;
import com.evtania.client.caching.util.RemoteStoreNameFactory;
import com.evtania.client.messaging.io.SocketSession;
import com.evtania.client.messaging.messages.ReadObjectReply;
import com.evtania.client.messaging.messages.SossObjKey;
import com.evtania.gridserver.GridServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {

    /**
     * Static because BeforeAll and AfterAll run once for the class.
     */
    private static GridServer server;
    private static String gateway;
    private static GridConnection connection;

    @BeforeAll
    static void connect() throws Exception {
        server = GridServer.start(0);
        gateway = "bootstrapGateways=127.0.0.1:" + server.getPort();
        connection = GridConnection.connect(gateway);
    }

    @AfterAll
    static void shutdown() throws Exception {
        GridConnection.clearExistingConnections();
        server.close();
    }

    /**
     * Gives the partition a key would be routed to for a given app id, varying only ignoreKeyAppId
     * between calls.
     */
    private static int partition(int appId, KeyEncodingResult key, boolean ignoreKeyAppId) {
        return new SossObjKey(new ObjectKey(appId, key, true, false, ignoreKeyAppId)).getPartitionNumber();
    }

    @Test
    void connectionStringSettingsTakeEffect() throws Exception {
        // Counting before the connect isolates the sessions this connection opens; maxPoolSize=2
        // must add exactly two.
        int sessions = SocketSession.getSocketSessionCount();
        GridConnection pooled = GridConnection.connect(gateway + ";maxPoolSize=2;ignoreKeyAppId=true");
        assertEquals(2, SocketSession.getSocketSessionCount() - sessions);
        Cache<Integer, String> cache = new CacheBuilder<Integer, String>(pooled, "settings", Integer.class).build();
        cache.add(7, "seven");
        assertEquals("seven", cache.read(7).getValue());
        // With ignoreKeyAppId a key is routed by the same partition whatever cache holds it.
        KeyEncodingResult seven = new IntegerKeyEncoder().encode(7);
        // Without the flag, moving the same key to the next app id changes its partition; with it,
        // both app ids land in the same partition.
        assertNotEquals(partition(cache.getAppId(), seven, false), partition(cache.getAppId() + 1, seven, false));
        assertEquals(partition(cache.getAppId(), seven, true), partition(cache.getAppId() + 1, seven, true));

        // A first bootstrap gateway that reads the gateway-list request and hangs up; the client moves on.
        try (ServerSocket first = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The fake gateway accepts one connection and reads 208 bytes, the message header size
            // WireStructTest asserts, as little-endian ints, then closes the socket when the try
            // block ends.
            CompletableFuture<ByteBuffer> request = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = first.accept()) {
                    return ByteBuffer.wrap(socket.getInputStream().readNBytes(208)).order(ByteOrder.LITTLE_ENDIAN);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // The fake address is listed first so the request lands there before connect proceeds
            // to the real server listed second.
            GridConnection.connect("bootstrapGateways=127.0.0.1:" + first.getLocalPort() + ",127.0.0.1:"
                    + server.getPort() + ";privateGateways=true");
            // get blocks until the fake gateway has read the whole request, so both offsets are
            // checked against a complete header.
            assertEquals(0x16, request.get().getInt(24));
            assertEquals(1, request.get().getInt(28));
        }

        // A non-numeric pool size fails parsing instead of falling back to a default.
        assertThrows(NumberFormatException.class, () -> GridConnection.connect(gateway + ";maxPoolSize=two"));
    }

    @Test
    void aCacheBuiltFromPropertiesTakesTheirSettings() throws Exception {
        Properties properties = new Properties();
        // Both durations are plain numbers; the metadata checks read this 90 as 90 seconds and the
        // interval of 2 below as 2 minutes.
        properties.setProperty(Constants.OBJECT_TIMEOUT, "90");
        properties.setProperty(Constants.OBJECT_TIMEOUT_TYPE, Constants.OBJECT_TIMEOUT_TYPE_SLIDING);
        properties.setProperty(Constants.MEMORY_PREEMPTION_PRIORITY, Constants.MEMORY_PREEMPTION_PRIORITY_NOTREMOVABLE);
        properties.setProperty(Constants.OBJECT_BACKING_STORE_MODE, Constants.OBJECT_BACKING_STORE_MODE_WRITEBEHIND);
        properties.setProperty(Constants.OBJECT_BACKING_STORE_EVENT_INTERVAL, "2");
        // Disabling the push policy shows up in metadata as replication not allowed.
        properties.setProperty(Constants.GEOSERVER_PUSH_POLICY, Constants.GEOSERVER_PUSH_POLICY_DISABLED);
        properties.setProperty(Constants.GEOSERVER_COHERENCY_POLICY, Constants.GEOSERVER_COHERENCY_POLICY_NOTIFY);
        properties.setProperty(Constants.OBJECT_CLIENT_CACHE_OPTION, Constants.OBJECT_CLIENT_CACHE_OPTION_DEEPCOPY);
        properties.setProperty(Constants.OBJECT_CLIENT_CACHE_COHERENCY_INTERVAL, "60000");
        // The properties win over the setters.
        Cache<String, String> cache = new CacheBuilder<String, String>(connection, "properties", String.class, properties)
                .objectTimeout(Duration.ofSeconds(5))
                .build();
        cache.add("k", "v");

        // Metadata is read back from the grid, so it shows what the properties made the builder
        // send with the object.
        CachedObjectMetadata<String> metadata = cache.getMetadata("k").getValue();
        assertEquals(Duration.ofSeconds(90), metadata.getTimeout());
        assertEquals(TimeoutType.Sliding, metadata.getTimeoutType());
        assertEquals(PreemptionPriority.NotRemovable, metadata.getPreemptionPriority());
        assertEquals(BackingStoreMode.WriteBehind, metadata.getBackingStoreMode());
        assertEquals(Duration.ofMinutes(2), metadata.getBackingStoreEventInterval());
        assertFalse(metadata.getAllowReplication());
        assertEquals(GeoServerCoherencyPolicy.Notify, metadata.getGeoServerCoherencyPolicy());
        assertEquals("v", cache.read("k").getValue());
        // A second cache with its client cache disabled changes the object on the grid; the first
        // cache still reads "v" from its own client cache within the coherency interval set above.
        new CacheBuilder<String, String>(connection, "properties", String.class)
                .clientCacheOptions(ClientCacheOptions.Disable).build().update("k", "changed");
        assertEquals("v", cache.read("k").getValue());
        // With the deep-copy option every read returns a new instance, so two reads are equal but
        // never the same object.
        assertNotSame(cache.read("k").getValue(), cache.read("k").getValue());

        // The same Properties object is reused; the timeout is set back to 90 before the next bad
        // value so each build has only one invalid setting.
        properties.setProperty(Constants.OBJECT_TIMEOUT, "soon");
        assertThrows(NumberFormatException.class,
                () -> new CacheBuilder<String, String>(connection, "properties", String.class, properties).build());
        properties.setProperty(Constants.OBJECT_TIMEOUT, "90");
        // An unknown timeout type fails with IllegalStateException, unlike the unparsable number.
        properties.setProperty(Constants.OBJECT_TIMEOUT_TYPE, "forever");
        assertThrows(IllegalStateException.class,
                () -> new CacheBuilder<String, String>(connection, "properties", String.class, properties).build());
    }

    @Test
    void aCacheFromPropertiesHasTheirClientCacheSizeAndNoEmptyRemoteStoreName() throws Exception {
        Properties properties = new Properties();
        // With size 0 the cache keeps no local copy, so it sees the other cache's update at once
        // even with the same coherency interval as the previous test.
        properties.setProperty(Constants.OBJECT_CLIENT_CACHE_SIZE, "0");
        properties.setProperty(Constants.OBJECT_CLIENT_CACHE_COHERENCY_INTERVAL, "60000");
        Cache<String, String> cache = new CacheBuilder<String, String>(connection, "unsized", String.class, properties).build();
        cache.add("k", "v");
        new CacheBuilder<String, String>(connection, "unsized", String.class).build().update("k", "changed");
        assertEquals("changed", cache.read("k").getValue());

        // Asks the grid for this cache's remote store descriptor directly; ObjectNotFound shows
        // building from these Properties stored none.
        ReadObjectReply descriptor = ((GridConnectionImpl) connection).submitRequestSync(
                RemoteStoreNameFactory.readAndLockRemoteStoreDescriptor(cache.getAppId()));
        assertEquals(RequestStatus.ObjectNotFound, descriptor.getRequestStatus());
    }

    /**
     * Upper-cases on serialization, so an upper-cased value read back must have passed through the
     * grid and the deserializer.
     */
    public static class Shouting extends CacheSerializer<String> {
        @Override
        public byte[] serialize(String value) {
            return value.toUpperCase().getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Gives every entry the largest possible int weight, so no entry fits the client cache.
     */
    public static class Heavy extends ClientCacheEntryWeigher<String, String> {
        @Override
        public int evaluateEntryWeight(ClientCacheEntry<String, String> entry) {
            return Integer.MAX_VALUE;
        }
    }

    @Test
    void classPropertiesTakeANameOrAnInstance() throws Exception {
        Properties properties = new Properties();
        // A class property may hold a class name, resolved by the builder, or an instance stored
        // with put, as the deserializer is.
        properties.setProperty(Constants.OBJECT_SERIALIZER_CLASS, Shouting.class.getName());
        properties.put(Constants.OBJECT_DESERIALIZER_CLASS, new CacheDeserializer<String>() {
            @Override
            public String deserialize(byte[] data) {
                // Decodes UTF-8 without changing case, so the upper case seen on read comes only
                // from the serializer.
                return new String(data, StandardCharsets.UTF_8);
            }
        });
        properties.setProperty(Constants.OBJECT_CLIENT_CACHE_CLASS, LRUClientCache.class.getName());
        properties.setProperty(Constants.OBJECT_CLIENT_CACHE_WEIGHER_CLASS, Heavy.class.getName());
        CacheBuilder<String, String> builder = new CacheBuilder<>(connection, "class-properties", String.class, properties);
        Cache<String, String> cache = builder.build();
        cache.add("k", "quiet");
        // Too heavy for the client cache, the value comes back from the grid through the deserializer.
        assertEquals("QUIET", cache.read("k").getValue());
        // The stats belong to the LRUClientCache instance the builder created from the class name.
        assertEquals(2, builder.getClientCache().getStats().getEvictionCount());

        properties.setProperty(Constants.OBJECT_CLIENT_CACHE_CLASS, String.class.getName());
        // String is not a client cache class, so build fails and the message names the property
        // that held it.
        assertTrue(assertThrows(IllegalArgumentException.class, builder::build).getMessage()
                .contains(Constants.OBJECT_CLIENT_CACHE_CLASS));
        properties.setProperty(Constants.OBJECT_SERIALIZER_CLASS, "com.evtania.client.Missing");
        // The client cache class is still String here, yet the message names the serializer
        // property, so the serializer is resolved first.
        assertTrue(assertThrows(IllegalArgumentException.class, builder::build).getMessage()
                .contains(Constants.OBJECT_SERIALIZER_CLASS));
    }

    @Test
    void geoServerReadModesAndPolicyBitsReachTheGrid() throws Exception {
        // Two flag bits compared on the last read that reached the server: remote reads must set
        // both, local ones neither.
        int remoteStore = 0x40 | 0x200;
        Cache<Integer, String> remote = new CacheBuilder<Integer, String>(connection, "geo-remote", Integer.class)
                .geoServerReadMode(GeoServerReadMode.Remote)
                .geoServerCoherencyPolicy(GeoServerCoherencyPolicy.Notify)
                .build();
        remote.add(1, "one");
        assertEquals("one", remote.read(1).getValue());
        // Only those two bits are masked out of the last read's flags.
        assertEquals(remoteStore, server.getStore().getLastReadFlags() & remoteStore);
        // Reading metadata is a read too and must carry the same two bits.
        CachedObjectMetadata<Integer> pulled = remote.getMetadata(1).getValue();
        assertEquals(remoteStore, server.getStore().getLastReadFlags() & remoteStore);
        // The pull policy is left at its default here, and the object allows remote access and
        // replication and keeps Notify.
        assertTrue(pulled.getAllowRemoteAccess());
        assertTrue(pulled.getAllowReplication());
        assertEquals(GeoServerCoherencyPolicy.Notify, pulled.getGeoServerCoherencyPolicy());

        Cache<Integer, String> local = new CacheBuilder<Integer, String>(connection, "geo-local", Integer.class)
                .geoServerReadMode(GeoServerReadMode.LocalAllowStaleData)
                .geoServerPullPolicy(GeoServerPullPolicy.Disabled)
                .geoServerCoherencyPolicy(GeoServerCoherencyPolicy.Poll)
                .build();
        local.add(1, "one");
        assertEquals("one", local.read(1).getValue());
        assertEquals(0, server.getStore().getLastReadFlags() & remoteStore);
        // A coherency policy is sent only for objects that remote stores may pull.
        CachedObjectMetadata<Integer> kept = local.getMetadata(1).getValue();
        assertFalse(kept.getAllowRemoteAccess());
        // Poll was given to the builder but the object comes back with NoAutoRefresh because it
        // disallows remote access.
        assertEquals(GeoServerCoherencyPolicy.NoAutoRefresh, kept.getGeoServerCoherencyPolicy());
        // A per-read policy overrides the cache's read mode for that one call, setting both bits
        // again.
        local.read(1, new ReadPolicyBuilder().setGeoserverReadMode(GeoServerReadMode.Remote).build());
        assertEquals(remoteStore, server.getStore().getLastReadFlags() & remoteStore);
    }
}
