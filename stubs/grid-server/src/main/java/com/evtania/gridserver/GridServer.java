// Part of a stand-in for the grid server (not the real server): it answers the client's requests on 127.0.0.1, and
// with the JSSE key-store system properties (javax.net.ssl.keyStore, ...) also over TLS on a second port.
package com.evtania.gridserver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLServerSocketFactory;

public class GridServer {
    private final ServerSocket serverSocket;
    private final ServerSocket secureSocket;
    private final ObjectStore store = new ObjectStore();
    private final QueryEngine queries = new QueryEngine(store);
    private final EventHub events = new EventHub(store);
    private final Gateways gateways;
    private final Invocations invocations;
    private final IgLauncher igs;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    private GridServer(ServerSocket serverSocket, ServerSocket secureSocket) {
        this.serverSocket = serverSocket;
        this.secureSocket = secureSocket;
        this.gateways = new Gateways(serverSocket.getInetAddress());
        this.invocations = new Invocations(store, events, gateways);
        this.igs = new IgLauncher(store, events, serverSocket.getLocalPort());
    }

    // Starts the stand-in on 127.0.0.1:port (0 = a free port); returns once it listens.
    public static GridServer start(int port) {
        return start(port, null);
    }

    // Starts the stand-in in local-host mode with the given config directory (null = none); port 0 with a config
    // directory listens on the svr_port its soss_params.txt names. With javax.net.ssl.keyStore set it also accepts TLS
    // on the next port (a free one for port 0).
    public static GridServer start(int port, File configDir) {
        try {
            if (port == 0 && configDir != null) {
                port = HostConfig.serverPort(configDir);
            }
            ServerSocket ss = new ServerSocket();
            ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            ServerSocket secure = null;
            if (System.getProperty("javax.net.ssl.keyStore") != null) {
                secure = SSLServerSocketFactory.getDefault().createServerSocket();
                secure.bind(new InetSocketAddress(ss.getInetAddress(), port == 0 ? 0 : port + 1));
            }
            GridServer server = new GridServer(ss, secure);
            for (ServerSocket listening : secure == null ? List.of(ss) : List.of(ss, secure)) {
                Thread acceptor = new Thread(() -> server.acceptLoop(listening), "grid-server-accept");
                acceptor.setDaemon(true);
                acceptor.start();
            }
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The port the stand-in listens on.
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    // The port the stand-in accepts TLS on, or -1 without a key store.
    public int getSecurePort() {
        return secureSocket == null ? -1 : secureSocket.getLocalPort();
    }

    // The stored objects.
    public ObjectStore getStore() {
        return store;
    }

    // Event registration, subscriptions and the long poll.
    public EventHub getEvents() {
        return events;
    }

    // Stops the stand-in and closes its sockets.
    public void close() {
        closed = true;
        try {
            serverSocket.close();
            if (secureSocket != null) {
                secureSocket.close();
            }
        } catch (IOException ignored) {
        }
        for (Session session : sessions) {
            session.close();
        }
        store.close();
        events.close();
        igs.close();
    }

    private void acceptLoop(ServerSocket listening) {
        while (!closed) {
            try {
                Socket socket = listening.accept();
                socket.setTcpNoDelay(true);
                Session session = new Session(this, socket);
                sessions.add(session);
                if (closed) {
                    session.close();
                }
                Thread t = new Thread(session, "grid-server-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (closed) {
                    return;
                }
            }
        }
    }

    void sessionEnded(Session session) {
        sessions.remove(session);
    }

    // Answers one request with its reply.
    Frame dispatch(Session session, Frame request) throws IOException {
        switch (request.msgType()) {
            case MsgType.GWY_REQ:
                return gateways.list(request, session.getSocket().getLocalPort());
            case MsgType.PUT:
                return igs.put(request, events.put(request));
            case MsgType.READ:
            case MsgType.LK_READ:
                return events.read(request);
            case MsgType.READMETA:
                return store.readMetadata(request);
            case MsgType.REMOVE:
            case MsgType.UNLK_REMOVE:
                return igs.remove(request, events.remove(request));
            case MsgType.LOCK:
                return store.lock(request);
            case MsgType.UNLOCK:
                return store.unlock(request);
            case MsgType.REGEV_REQ:
                return events.register(session, request);
            case MsgType.STARTEV_REQ:
                return events.start(request);
            case MsgType.ASYNC_REQ:
                return events.poll(request);
            case MsgType.CLEAR_REQ:
                return store.clear(request);
            case MsgType.INVOKE_REQ:
                if (QueryEngine.isQuery(request)) {
                    return queries.query(request);
                }
                return invocations.invoke(request);
            case MsgType.INVDONE_REQ:
            case MsgType.SMIDONE_REQ:
                return invocations.complete(request);
            default:
                Frame reply = request.reply(MsgType.ACCESS_RPY);
                reply.setInt(Frame.RET_CODE, RetCode.NOT_IMPLEMENTED);
                return reply;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        GridServer server = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("grid-server listening on 127.0.0.1:" + server.getPort());
        if (server.getSecurePort() > 0) {
            System.out.println("grid-server listening for TLS on 127.0.0.1:" + server.getSecurePort());
        }
        Thread.currentThread().join();
    }
}
