/*
 * Finds the worker's jar directory as the parent of the location this class was loaded from, and
 * the java launcher of the running JRE, then starts the grid from them. It calls invokeOnce
 * through a cast to GridConnectionImpl, and the grid must already be started. The parameter and
 * the result are 4-byte big-endian ints, the default ByteBuffer order, which is the encoding
 * IgWorker reads and writes.
 */
package com.evtania.example;

import com.evtania.client.GridConnection;
import com.evtania.client.InvocationGridManager;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.caching.InvokeResponse;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Starts the invocation grid "squares" from the jars this class is loaded from (its worker is {@link IgWorker}),
 * asks it for the square of 7, prints the answer and shuts the grid down.
 */
public class IgExample {

    public static void main(String[] args) {
        try {
            GridConnection connection = GridConnection.connect(args[0]);
            // For example, if this class is loaded from target/lib/example.jar, jars is
            // target/lib, so the worker's dependencies must lie beside that jar.
            String jars = new File(IgExample.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            // The worker runs on the same Java installation as this program.
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();

            InvocationGridManager.startPreInstalledInvocationGrid(connection, "squares", java, jars, IgWorker.class.getName());
            // If connect returns another GridConnection type, the cast throws ClassCastException,
            // which is caught below. The 7 is sent as four big-endian bytes.
            InvokeResponse response = ((GridConnectionImpl) connection).invokeOnce("square", "squares",
                    ByteBuffer.allocate(4).putInt(7).array(), Duration.ofSeconds(5));
            // Reads the first four bytes of the result as an int, 49 for a parameter of 7.
            System.out.println("square of 7: " + response.getRequestStatus() + ", "
                    + ByteBuffer.wrap(response.getResultObject()).getInt());
            InvocationGridManager.shutdownInvocationGrid(connection, "squares");
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
}
