// Part of a stand-in for the grid server (not the real server): one client connection and its request loop.
package com.evtania.gridserver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Session implements Runnable {
    private final GridServer server;
    private final Socket socket;
    private final OutputStream out;

    Session(GridServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    @Override
    public void run() {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Frame request;
            while ((request = Frame.read(in)) != null) {
                out.write(server.dispatch(this, request).toBytes());
                out.flush();
            }
        } catch (IOException ignored) {
            // the client went away or the server is closing
        } finally {
            server.sessionEnded(this);
        }
    }

    // The connection's socket (remote address, closing).
    public Socket getSocket() {
        return socket;
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
