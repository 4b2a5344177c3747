/*
 * Each test starts a fresh GridServer and a connection to it, and closes both afterwards. Three
 * tests run IgWorker as an invocation grid using the running JVM's java launcher: one calls
 * square, one starts the same grid twice and reads the metadata-change count, and one deploys the
 * jars as a zip and checks that the worker process exits on shutdown. A fourth test checks that an
 * unknown entry class fails to start.
 */
package com.evtania.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evtania.client.GridConnection;
import com.evtania.client.InvocationGridException;
import com.evtania.client.InvocationGridManager;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.caching.InvokeResponse;
import com.evtania.client.caching.RequestStatus;
import com.evtania.gridserver.GridServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The worker's jars are the ones the build packs in target/lib (example.jar and its dependencies).
class InvocationGridTest {
    /**
     * The relative path is resolved against the working directory, so the tests must run from the
     * module's root.
     */
    private static final Path LIB = Path.of("target", "lib").toAbsolutePath();
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    private GridServer server;
    private GridConnectionImpl connection;

    @BeforeEach
    void start() throws Exception {
        // The test reads the port back with getPort rather than assuming one, so the connection
        // string always matches the server.
        server = GridServer.start(0);
        // Cast once here because invokeOnce is only available on GridConnectionImpl.
        connection = (GridConnectionImpl) GridConnection.connect("bootstrapGateways=127.0.0.1:" + server.getPort());
    }

    @AfterEach
    void stop() throws Exception {
        // The connection is shut down before the server it is connected to is closed.
        connection.shutdown();
        server.close();
    }

    @Test
    void preInstalledGridRunsTheStartupsHandler() throws Exception {
        InvocationGridManager.startPreInstalledInvocationGrid(connection, "squares", JAVA, LIB.toString(),
                IgWorker.class.getName());

        InvokeResponse response = connection.invokeOnce("square", "squares", ByteBuffer.allocate(4).putInt(7).array(),
                Duration.ofSeconds(5));
        assertEquals(RequestStatus.InvokeComplete, response.getRequestStatus());
        // 7 squared by the worker's Square handler is 49.
        assertEquals(49, ByteBuffer.wrap(response.getResultObject()).getInt());

        InvocationGridManager.shutdownInvocationGrid(connection, "squares");
    }

    @Test
    void secondStartRunsTheWorkersMetadataChangedHandler() throws Exception {
        // Two starts of the same grid name, "squares". The second start is expected to reach the
        // worker as a MetadataChanged signal.
        for (int start = 0; start < 2; start++) {
            InvocationGridManager.startPreInstalledInvocationGrid(connection, "squares", JAVA, LIB.toString(),
                    IgWorker.class.getName());
        }

        // The four zero bytes are still decoded as an int (0) by the registered decoder, but the
        // metadataChanges handler ignores them.
        InvokeResponse response = connection.invokeOnce("metadataChanges", "squares", new byte[4], Duration.ofSeconds(5));
        // Exactly 1: the test expects only the second start to raise the signal, not the first.
        assertEquals(1, ByteBuffer.wrap(response.getResultObject()).getInt());

        InvocationGridManager.shutdownInvocationGrid(connection, "squares");
    }

    @Test
    void zipDeployedGridStartsAndShutsDown(@TempDir Path tmp) throws Exception {
        File zip = tmp.resolve("worker.zip").toFile();
        // Each file in target/lib becomes a top-level entry under its file name. The directory
        // stream is closed along with the zip.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()));
             var jars = Files.list(LIB)) {
            // The cast turns the Stream's iterator method into an Iterable so the for-each loop
            // can use it.
            for (Path jar : (Iterable<Path>) jars::iterator) {
                out.putNextEntry(new ZipEntry(jar.getFileName().toString()));
                Files.copy(jar, out);
            }
        }
        // Snapshot of child processes before the deploy, so the worker can be found as the one
        // child that was not already there.
        Set<ProcessHandle> before = ProcessHandle.current().children().collect(Collectors.toSet());
        InvocationGridManager.deployInvocationGridThroughZip(connection, "zipped", JAVA, zip, IgWorker.class.getName());
        // orElseThrow fails the test if no new child process exists by the time deploy returns.
        ProcessHandle worker = ProcessHandle.current().children().filter(p -> !before.contains(p)).findFirst().orElseThrow();

        InvocationGridManager.shutdownInvocationGrid(connection, "zipped");
        // Throws TimeoutException, failing the test, if the worker has not exited within two
        // seconds of shutdown.
        worker.onExit().get(2, TimeUnit.SECONDS);
    }

    @Test
    void missingEntryPointFails() {
        // The entry class does not exist, and starting the grid must throw
        // InvocationGridException.
        assertThrows(InvocationGridException.class, () -> InvocationGridManager.startPreInstalledInvocationGrid(
                connection, "broken", JAVA, LIB.toString(), "com.evtania.example.NoSuchWorker"));
    }
}
