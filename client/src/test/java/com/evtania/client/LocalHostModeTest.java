/*
 * Checks that a client whose bootstrap gateway is the bare name localhost reads the port and
 * interface from soss_params.txt under SOSS_HOME and connects there. It also checks that the local
 * host's partitions list exactly the keys that hash to them. Without such a file the connect fails
 * with an IllegalArgumentException as its cause.
 */
package com.evtania.client;

import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheBuilder;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.caching.IntegerKeyEncoder;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.util.AppNameFactory;
import com.evtania.client.messaging.messages.SossObjKey;
import com.evtania.gridserver.GridServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LocalHostModeTest {

    /**
     * JUnit gives each test a new empty directory, used here as SOSS_HOME.
     */
    @TempDir
    Path sossHome;

    private GridServer server;

    @AfterEach
    void cleanUp() throws GridConnectException {
        // The system property is process-wide, so it is cleared to keep later tests from seeing
        // this directory.
        System.clearProperty("SOSS_HOME");
        GridConnection.clearExistingConnections();
        // The refusal test never starts a server.
        if (server != null) {
            server.close();
        }
    }

    @Test
    void aClientOnAServerHostReadsItsLocalKeys() throws Exception {
        int port;
        // Binding to port 0 on loopback finds a free port; the socket closes at the end of the
        // try, leaving that port for the params file.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        // svr_port and net_interface are the values the client must take when it resolves
        // localhost.
        Files.write(sossHome.resolve("soss_params.txt"), List.of("svr_port " + port, "net_interface 127.0.0.1"));
        System.setProperty("SOSS_HOME", sossHome.toString());
        server = GridServer.start(0, sossHome.toFile());

        GridConnectionImpl connection = (GridConnectionImpl) GridConnection.connect("bootstrapGateways=localhost");
        // The gateway resolves to the loopback address with the probed port, not to the server's
        // own port-0 address.
        assertEquals(List.of(new InetSocketAddress("127.0.0.1", port)), connection.getActiveGateways());

        Cache<Integer, String> cache = new CacheBuilder<Integer, String>(connection, "local", Integer.class).build();
        // Computes the same app id that the cache named "local" uses, so readLocalKeys looks at
        // this cache's objects.
        int appId = AppNameFactory.appNameToId("local");
        IntegerKeyEncoder encoder = new IntegerKeyEncoder();
        Map<Integer, Set<Integer>> expected = new HashMap<>();
        for (int key = 1; key <= 8; key++) {
            assertEquals(RequestStatus.ObjectAdded, cache.add(key, "value " + key).getStatus());
            // Works out each key's partition from an ObjectKey built from the app id and the
            // encoded key, which gives a map from partition to its expected keys.
            int partition = new SossObjKey(new ObjectKey(appId, encoder.encode(key), true, false, false)).getPartitionNumber();
            expected.computeIfAbsent(partition, p -> new HashSet<>()).add(key);
        }

        Map<Integer, Set<Integer>> local = new HashMap<>();
        // The returned keys are flattened into per-partition sets, so their order does not matter.
        connection.readLocalKeys(appId, encoder).forEach((partition, keys) -> keys.forEach(
                key -> local.computeIfAbsent(partition, p -> new HashSet<>()).add(key)));
        assertEquals(expected, local);
        // The stand-in keeps no digital-twin statistics, so no local partition returns any.
        assertNull(connection.readDigitalTwinStats(appId));
    }

    @Test
    void withoutAServerHostABareLocalhostIsRefused() {
        // No SOSS_HOME, and no soss_params.txt in the default install path.
        GridConnectException e = assertThrows(GridConnectException.class,
                () -> GridConnection.connect("bootstrapGateways=localhost"));
        // The connect failure wraps an IllegalArgumentException as its cause.
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }
}
