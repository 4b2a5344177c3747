/*
 * Tests how GridConnection connects, fails and recovers, each test against a fresh GridServer on a
 * system-chosen port. The server is started before every test and closed after it, once existing
 * connections are cleared, so a test that closes, restarts or replaces it leaves nothing for the
 * next. The tests cover plain and provider-based connection strings and TLS with keytool-made key
 * stores. They also cover returning pooled sessions across a gateway refresh, interrupted retries,
 * waiting for a gateway to come back, refused strings, and a gateway that never answers.
 */
package com.evtania.client;

import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheBuilder;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.caching.StringKeyCache;
import com.evtania.client.messaging.ClientConfiguration;
import com.evtania.client.messaging.Gateway;
import com.evtania.client.messaging.MessagingException;
import com.evtania.client.messaging.io.SocketPool;
import com.evtania.client.messaging.io.SocketSession;
import com.evtania.client.util.BitConverter;
import com.evtania.gridserver.GridServer;
import org.javatuples.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class GridConnectionTest {

    /**
     * Not final: anAsyncAddWaitsForAGatewayToComeBack replaces it with a restarted server so the
     * teardown closes that one.
     */
    private GridServer server;

    @BeforeEach
    void startServer() {
        server = GridServer.start(0);
    }

    @AfterEach
    void shutdown() throws GridConnectException {
        GridConnection.clearExistingConnections();
        server.close();
    }

    /**
     * Supplies gateways in code instead of the connection string. The instance initializer sets
     * the gateway's host and port fields.
     */
    private BootstrapGatewayProvider provider() {
        return new BootstrapGatewayProvider("store") {
            @Override
            public List<BootstrapGateway> getBootstrapGateways() {
                return List.of(new BootstrapGateway() {
                    {
                        host = "127.0.0.1";
                        serverPort = server.getPort();
                    }
                });
            }
        };
    }

    @Test
    void connectsThroughTheConnectionString() throws GridConnectException {
        GridConnection connection = GridConnection.connect("bootstrapGateways=127.0.0.1:" + server.getPort());

        // The active gateway list holds the one resolved bootstrap address.
        assertEquals(List.of(new InetSocketAddress("127.0.0.1", server.getPort())), connection.getActiveGateways());
    }

    @Test
    void connectsThroughAProvider() throws GridConnectException {
        // The connection string names no gateway, so the provider supplies it.
        GridConnection connection = GridConnection.connect("maxPoolSize=2", provider());

        assertEquals(List.of(new InetSocketAddress("127.0.0.1", server.getPort())), connection.getActiveGateways());
    }

    @Test
    void connectingAfterAShutdownBuildsANewConnection() throws GridConnectException {
        String gateway = "bootstrapGateways=127.0.0.1:" + server.getPort();
        GridConnection first = GridConnection.connect(gateway);
        ((GridConnectionImpl) first).shutdown();
        // A shut-down connection is not handed out again: the same string yields a different,
        // working connection.
        GridConnection second = GridConnection.connect(gateway);

        assertNotSame(first, second);
        assertEquals(List.of(new InetSocketAddress("127.0.0.1", server.getPort())), second.getActiveGateways());
    }

    // A key store with one self-signed key for the given host, made with the JDK's keytool.
    private static String keyStore(Path file, String host, String san) throws Exception {
        // keytool comes from the running JDK, -ext sets the subject alternative name, and the exit
        // code must be 0.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", file.toString(), "-storepass", "changeit", "-alias", "grid", "-keyalg", "RSA",
                "-dname", "CN=" + host, "-ext", san).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return file.toString();
    }

    @Test
    void connectsSecurely(@TempDir Path tmp) throws Exception {
        String keyStore = keyStore(tmp.resolve("grid.p12"), "127.0.0.1", "san=ip:127.0.0.1");
        // The same file serves as key store and trust store, so the server presents the
        // certificate the client trusts. The properties are set before the server starts and the
        // client connects.
        for (String store : List.of("keyStore", "trustStore")) {
            System.setProperty("javax.net.ssl." + store, keyStore);
            System.setProperty("javax.net.ssl." + store + "Password", "changeit");
        }
        GridServer secure = GridServer.start(0);
        try {
            // TLS goes to the secure port, with useSecure=true in the string.
            GridConnection connection = GridConnection.connect("bootstrapGateways=127.0.0.1:" + secure.getSecurePort()
                    + ";useSecure=true");
            Cache<String, String> cache = new CacheBuilder<String, String>(connection, "secure", String.class).build();
            cache.add("key", "value");

            assertEquals("value", cache.read("key").getValue());
        } finally {
            secure.close();
            // The properties are cleared so later tests in this JVM do not see them.
            for (String store : List.of("keyStore", "trustStore")) {
                System.clearProperty("javax.net.ssl." + store);
                System.clearProperty("javax.net.ssl." + store + "Password");
            }
        }
    }

    @Test
    void sessionsInUseDuringARefreshGoBackToThePool() throws Exception {
        InetSocketAddress gateway = new InetSocketAddress("127.0.0.1", server.getPort());
        // Map.of is immutable, so the settings are copied into a HashMap; the keys are lower case.
        SocketPool pool = new SocketPool(new ClientConfiguration(new HashMap<>(Map.of(
                "bootstrapgateways", "127.0.0.1:" + server.getPort(), "maxpoolsize", "2")), null));
        try {
            // Both sessions that maxpoolsize 2 allows are in use when the gateway list is
            // refreshed.
            Pair<Gateway, SocketSession> first = pool.acquire(gateway);
            Pair<Gateway, SocketSession> second = pool.acquire(gateway);
            pool.refreshGatewayListSync();
            // Releasing them after the refresh must return them to the pool, so another acquire
            // still succeeds.
            pool.release(first);
            pool.release(second);

            assertNotNull(pool.acquire(gateway));
        } finally {
            // freeAll runs in finally, so it releases the pool's sockets even when an assertion
            // fails.
            pool.freeAll();
        }
    }

    @Test
    void aStringKeyLookupThatCannotReachTheGridFails() throws Exception {
        GridConnection connection = GridConnection.connect("bootstrapGateways=127.0.0.1:" + server.getPort());
        // With the server closed below, every attempt of the lookup fails.
        StringKeyCache keys = new StringKeyCache(connection, "keys", 100, false);
        server.close();
        // The lookup is cancelled by interrupts, so its retries end at once instead of after 50 s.
        FutureTask<String> lookup = new FutureTask<>(() -> keys.get(BitConverter.hashString("k")));
        Thread thread = new Thread(lookup);
        thread.start();
        // The thread is interrupted again every 100 ms until it ends, so whichever wait between
        // retries it is in gets cut short.
        while (thread.isAlive()) {
            thread.interrupt();
            thread.join(100);
        }

        // The lookup's failure reaches get wrapped in ExecutionException, with
        // IllegalStateException as the cause.
        assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class, lookup::get).getCause());
    }

    @Test
    void secureConnectionsRefuseACertificateForAnotherHost(@TempDir Path tmp) throws Exception {
        // The certificate names only other.example, not 127.0.0.1.
        String keyStore = keyStore(tmp.resolve("other.p12"), "other.example", "san=dns:other.example");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Loads the same key store for the server side of the TLS front.
        keys.init(KeyStore.getInstance(tmp.resolve("other.p12").toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source leave the JDK defaults.
        tls.init(keys.getKeyManagers(), null, null);
        // The client trusts this very certificate, so the connect can fail only on the host name.
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // A TLS front for the stand-in whose trusted certificate names another host than 127.0.0.1.
        try (ServerSocket front = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // For each TLS client, the relay opens a plain socket to the server and copies both
            // directions on their own threads. It ends when the front closes and accept throws.
            Thread relay = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = front.accept();
                        Socket plain = new Socket("127.0.0.1", server.getPort());
                        copy(client.getInputStream(), plain.getOutputStream());
                        copy(plain.getInputStream(), client.getOutputStream());
                    }
                } catch (IOException closed) {
                }
            });
            // A daemon thread keeps the relay from holding the JVM open.
            relay.setDaemon(true);
            relay.start();

            // The check is bounded at 30 s so a hanging handshake fails the test instead of
            // blocking it.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(GridConnectException.class,
                    () -> GridConnection.connect("bootstrapGateways=127.0.0.1:" + front.getLocalPort() + ";useSecure=true")));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    /**
     * Each direction runs on its own daemon thread. When transferTo ends, both streams are closed,
     * and closing a socket's stream closes that socket.
     */
    private static void copy(InputStream in, OutputStream out) {
        Thread copier = new Thread(() -> {
            try (in; out) {
                in.transferTo(out);
            } catch (IOException closed) {
            }
        });
        copier.setDaemon(true);
        copier.start();
    }

    @Test
    void anAsyncAddWaitsForAGatewayToComeBack() throws Exception {
        GridConnection connection = GridConnection.connect("bootstrapGateways=127.0.0.1:" + server.getPort());
        Cache<String, String> cache = new CacheBuilder<String, String>(connection, "async", String.class).build();
        // The port is kept so the server can be restarted on the same one.
        int port = server.getPort();
        server.close();
        // A read whose connection failed marks the gateway inactive; it is interrupted while it waits to retry.
        Thread reader = new Thread(() -> {
            try {
                // The read fails because the server is down; the exception is expected and
                // ignored.
                cache.read("key");
            } catch (Exception expected) {
            }
        });
        reader.start();
        // Spins until the reader sleeps before a retry, or has already ended.
        while (reader.getState() != Thread.State.TIMED_WAITING && reader.isAlive()) {
            Thread.onSpinWait();
        }
        reader.interrupt();
        reader.join();

        // The server comes back on the same port after one second, on another thread.
        CompletableFuture<GridServer> restarted = CompletableFuture.supplyAsync(() -> GridServer.start(port),
                CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
        try {
            // addAsync must keep waiting through the outage and complete within 20 s.
            cache.addAsync("key", "value").get(20, TimeUnit.SECONDS);
        } finally {
            // Joining in finally stores the restarted server so the teardown closes it, even when
            // the add failed.
            server = restarted.join();
        }
        assertEquals("value", cache.read("key").getValue());
    }

    @Test
    void badConnectionStringsAreRefused() {
        String gateway = "bootstrapGateways=127.0.0.1:" + server.getPort();

        // A string without gateways is refused, and so is a string that names gateways while a
        // provider is also given.
        assertThrows(GridConnectException.class, () -> GridConnection.connect("maxPoolSize=2"));
        assertThrows(GridConnectException.class, () -> GridConnection.connect(gateway, provider()));
        // A port that is not a number is wrapped: the GridConnectException carries the
        // IllegalArgumentException as its cause.
        GridConnectException badPort = assertThrows(GridConnectException.class,
                () -> GridConnection.connect("bootstrapGateways=127.0.0.1:port"));
        assertInstanceOf(IllegalArgumentException.class, badPort.getCause());
        // A numeric port above 65535 is thrown as an IllegalArgumentException itself, not wrapped.
        assertThrows(IllegalArgumentException.class, () -> GridConnection.connect("bootstrapGateways=127.0.0.1:70000"));
    }

    @Test
    void connectingWhereNothingListensFails() throws Exception {
        int deadPort;
        // Binding port 0 and closing at once yields a port where nothing listens.
        try (ServerSocket probe = new ServerSocket(0)) {
            deadPort = probe.getLocalPort();
        }

        GridConnectException e = assertThrows(GridConnectException.class,
                () -> GridConnection.connect("bootstrapGateways=127.0.0.1:" + deadPort));
        // The failure to reach the gateway is the cause of the GridConnectException.
        assertInstanceOf(MessagingException.class, e.getCause());
    }

    @Test
    void aConnectBlockedOnASilentGatewayHoldsUpNoConnectWithAnotherString() throws Exception {
        // The silent socket accepts connections but never replies.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread blocked = new Thread(() -> {
                try {
                    // This connect never gets an answer, and its daemon thread keeps it from
                    // holding the JVM open.
                    GridConnection.connect("bootstrapGateways=127.0.0.1:" + silent.getLocalPort());
                } catch (GridConnectException expected) {
                }
            });
            blocked.setDaemon(true);
            blocked.start();
            // The accepted socket never answers, so the first connect waits for its reply.
            try (Socket accepted = silent.accept()) {
                // A connect with another string must finish within 10 s while the first one is
                // still waiting.
                GridConnection connection = assertTimeoutPreemptively(Duration.ofSeconds(10),
                        () -> GridConnection.connect("bootstrapGateways=127.0.0.1:" + server.getPort()));

                assertEquals(List.of(new InetSocketAddress("127.0.0.1", server.getPort())), connection.getActiveGateways());
            }
        }
    }
}
