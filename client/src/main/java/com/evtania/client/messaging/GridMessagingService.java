/*
 * Sends client requests to grid gateways over sessions borrowed from a SocketPool, with blocking
 * and CompletableFuture-based variants. Each send takes a MessageHeader, calls request.init with
 * it, then loops up to 100 times: it acquires a gateway/session pair, sends, and on failure frees
 * the pair, asks the pool to refresh its gateway list, and usually sleeps 500 ms before the next
 * attempt. Sync sends release the pair in finally. Async sends hand the session's runnable to a
 * shared daemon thread pool and attach a CleanupRunnable that releases the pair once the future
 * settles. The pool also supplies a single cached AsyncEventHandler, host and partition queries,
 * and shutdown.
 */
package com.evtania.client.messaging;

import com.evtania.client.messaging.io.SocketPool;
import com.evtania.client.messaging.io.SocketSession;
import com.evtania.client.messaging.messages.MessageHeader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.javatuples.Pair;

public class GridMessagingService
{
    private final ClientConfiguration _configuration;

    private final SocketPool _socketPool;

    /**
     * Runs both the async send runnables and their CleanupRunnable stages, so the two compete for
     * the same fixed number of threads.
     */
    private final ExecutorService _requestPool;

    private final Logger _logger;

    /**
     * Holds the single handler built by acquireAsyncEventHandler; only that method assigns it, and
     * only with an AsyncEventHandler.
     */
    private GatewayReliantHandler _eventHandler;

    /**
     * Upper bound on acquire/send passes per request; with the 500 ms interval below, all-failing
     * passes that each sleep take about 100 × 500 ms = 50 s.
     */
    private final int _requestRetries = 100;

    private final int _requestRetryIntervalMs = 500;

    /**
     * The socket pool is built first because its getMaxSubmitRequests value sizes the request
     * thread pool.
     */
    public GridMessagingService(ClientConfiguration configuration) throws MessagingException {
        _configuration = configuration;
        _socketPool = new SocketPool(configuration);
        int maxSubmitRequests = _socketPool.getMaxSubmitRequests();

        _requestPool = Executors.newFixedThreadPool(maxSubmitRequests, new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "GMS-Request");
                // Daemon threads keep pending async requests from stopping JVM exit.
                t.setDaemon(true);
                return t;
            }
        });

        _logger = LogManager.getLogger(GridMessagingService.class.getName());
    }

    /**
     * Blocking send chosen by the pool from the request itself; returns the first reply received,
     * or throws MessagingException after the retries are used up or on any exception, including an
     * interrupted sleep.
     */
    public <T extends Reply> T sendRequestSync(Request<T> request) throws MessagingException {

        Pair<Gateway, SocketSession> gwSocketPair = null;
        MessageHeader header = null;
        IOException ioError = null;
        String msg = null;

        // requestStart is wall-clock time for the total-duration trace in finally; start is reused
        // for each nanosecond or millisecond step timing.
        long requestStart = System.currentTimeMillis();
        long start = System.nanoTime();

        try {
            header = MessageHeader.get();
            _logger.trace("AH in " + (System.nanoTime() - start) + " ns.");

            start = System.nanoTime();
            request.init(header);
            _logger.trace(request.info() + "initialized in " + (System.nanoTime() - start) + " ns.");

            // Each pass acquires a new pair. gwSocketPair keeps the last one not freed so that
            // finally can release it.
            for (int requestCount = 0; requestCount < _requestRetries; requestCount++) {
                start = System.nanoTime();
                gwSocketPair = _socketPool.acquire(request);
                _logger.trace("SSA in " + (System.nanoTime() - start) + " ns.");

                if (gwSocketPair != null) {
                    // A pair with no gateway means no gateway could be connected. This branch
                    // sleeps itself and then skips the shared sleep at the bottom of the loop.
                    if (gwSocketPair.getValue0() == null) {
                        refreshGatewaysAsync("srsgwn");
                        _logger.warn("Couldn't connect to any gateways. Retrying after 500 ms.");
                        try {
                            Thread.sleep(_requestRetryIntervalMs);
                        } catch (InterruptedException e) {
                            throw new MessagingException("Interrupted while waiting to retry connection.", e);
                        }

                        continue;
                    }

                    // A gateway without a session moves straight to the next pass, with no sleep
                    // and no refresh.
                    if (gwSocketPair.getValue1() == null) {
                        continue;
                    }

                    try {
                        start = System.currentTimeMillis();
                        T reply = gwSocketPair.getValue1().sendRecieveSync(request);
                        header = reply.header();
                        _logger.trace(reply.info() + "received in " + (System.currentTimeMillis() - start) + " ms.");

                        // Check if the header version is the latest.
                        int replyHeaderVersion = header.getParam2();
                        // The gateway's version for this session's address is compared with param2
                        // of the reply header. On a mismatch the list is refreshed in the
                        // background, but the reply is still returned.
                        int currentVersion =
                            gwSocketPair.getValue0().version(gwSocketPair.getValue1().getAddress());
                        if (replyHeaderVersion != currentVersion) {
                            // Store membership changed, so refresh the pool of gateways.
                            _logger.warn("Detected changed store membership (GW: " + gwSocketPair.getValue0() + ", rhv: "
                                + replyHeaderVersion + " cv: " + currentVersion + "refreshing gateways.");
                            _socketPool.refreshGatewayListAsync("sendSync-i");
                        }
                        // The return still runs finally, which releases the pair because
                        // gwSocketPair is non-null here.
                        return reply;
                    } catch (IOException ioe) {
                        msg = "Could not connect to " + gwSocketPair.getValue0() + ". Server unavailable. Refreshing gateways.";
                        ioError = ioe;
                        _socketPool.free(gwSocketPair);
                        // A freed pair is already back in the pool, so finally must not release it.
                        gwSocketPair = null;
                        _socketPool.refreshGatewayListAsync("sendSync-e");
                        _logger.warn(msg);
                    }

                } else {
                    _socketPool.refreshGatewayListAsync("sendSync-n");
                }

                _logger.warn("Couldn't connect to any gateways. Retrying after 500 ms.");
                try {
                    Thread.sleep(_requestRetryIntervalMs);
                } catch (InterruptedException e) {
                    throw new MessagingException("Interrupted while waiting to retry connection.", e);
                }
                _logger.warn("Retrying request after sleep; attempt#: " + requestCount);
            }

            // Reached only after every pass failed. msg and ioError hold the last IOException, or
            // stay null if no send was ever attempted, e.g. when acquire always returned null.
            throw new MessagingException(msg, ioError);
        } catch (Exception e) {
            _logger.error(e);
            throw new MessagingException("Exception occurred during request.", e);
        } finally {
            // Releases only a pair whose session exists; pairs freed in the catch were set to null
            // above and skip this.
            if (gwSocketPair != null) {
                start = System.nanoTime();
                if (gwSocketPair.getValue1() != null) {
                    _socketPool.release(gwSocketPair);
                }
                _logger.trace("SSAR in " + (System.nanoTime() - start) + " ns.");
            }

            start = System.nanoTime();
            // If a reply arrived, header now points at the reply's header, not at the one from
            // MessageHeader.get.
            header.recycle();
            _logger.trace("AHR in " + (System.nanoTime() - start) + " ns.");
            _logger.trace(request.info() + " completed in " + (System.currentTimeMillis() - requestStart));
        }
    }

    /**
     * Same retry loop as the other blocking send, but the pool picks the session by the given
     * event-handler address. A pair without a gateway only triggers a refresh and continues with
     * no sleep, so those passes run back to back.
     */
    public <T extends Reply> T sendRequestSync(Request<T> request, InetAddress asyncEventHandlerAddress) throws
        MessagingException {

        Pair<Gateway, SocketSession> gwSocketPair = null;
        MessageHeader header = null;
        IOException ioError = null;
        String msg = null;

        long requestStart = System.currentTimeMillis();
        long start = System.nanoTime();

        try {
            header = MessageHeader.get();
            _logger.trace("AH in " + (System.nanoTime() - start) + " ns.");

            start = System.nanoTime();
            request.init(header);
            _logger.trace(request.info() + "initialized in " + (System.nanoTime() - start) + " ns.");

            for (int requestCount = 0; requestCount < _requestRetries; requestCount++) {
                start = System.nanoTime();

                // The address, not the request, selects the session. This keeps traffic for one
                // async event handler on that host's connection.
                gwSocketPair = _socketPool.acquire(asyncEventHandlerAddress);
                _logger.trace("SSA in " + (System.nanoTime() - start) + " ns.");
                if (gwSocketPair != null) {
                    if (gwSocketPair.getValue0() == null) {
                        refreshGatewaysAsync("ngw");
                        continue;
                    }

                    if (gwSocketPair.getValue1() == null) {
                        continue;
                    }

                    try {
                        start = System.currentTimeMillis();
                        T reply = gwSocketPair.getValue1().sendRecieveSync(request);
                        header = reply.header();
                        _logger.trace(reply.info() + "received in " + (System.currentTimeMillis() - start) + " ms.");

                        // Check if the header version is the latest.
                        int replyHeaderVersion = header.getParam2();
                        int currentVersion =
                            gwSocketPair.getValue0().version(gwSocketPair.getValue1().getAddress());
                        if (replyHeaderVersion != currentVersion) {
                            // Store membership changed, so refresh the pool of gateways.
                            _logger.warn("Detected changed store membership (GW: " + gwSocketPair.getValue0() + ", rhv: "
                                + replyHeaderVersion + " cv: " + currentVersion + "refreshing gateways.");
                            _socketPool.refreshGatewayListAsync("sendSyncAeh");
                        }

                        return reply;
                    } catch (IOException ioe) {
                        msg = "Could not connect to " + gwSocketPair.getValue0() + ". Server unavailable. Refreshing gateways.";
                        ioError = ioe;
                        _socketPool.free(gwSocketPair);
                        gwSocketPair = null;
                        _socketPool.refreshGatewayListAsync("sendSyncAeh");
                        _logger.warn(msg);
                    }
                } else {
                    _socketPool.refreshGatewayListAsync("sendSyncAeh");
                }

                _logger.warn("Couldn't connect to any gateways. Retrying after 500 ms.");
                try {
                    Thread.sleep(_requestRetryIntervalMs);
                } catch (InterruptedException e) {
                    throw new MessagingException("Interrupted while waiting to retry connection.", e);
                }
                _logger.warn("Retrying request after sleep; attempt#: " + requestCount);
            }

            throw new MessagingException(msg, ioError);
        } catch (Exception e) {
            _logger.error(e.getMessage());
            throw new MessagingException("Exception occurred during request.", e);
        } finally {
            // Same release rule as the other sync send, written as one condition with no timing
            // trace.
            if (gwSocketPair != null && gwSocketPair.getValue1() != null) {
                _socketPool.release(gwSocketPair);
            }
            header.recycle();
            _logger.trace(request.info() + " completed in " + (System.currentTimeMillis() - requestStart));
        }
    }

    /**
     * Non-blocking send. It returns as soon as the session's runnable is queued on _requestPool,
     * and the future is completed from that work. Errors during setup and acquire passes use the
     * same retry, refresh and sleep loop as the blocking send.
     */
    public <T extends Reply> CompletableFuture<T> sendRequestAsync(Request<T> request) throws MessagingException {
        Pair<Gateway, SocketSession> gwSocketPair = null;
        MessageHeader header = null;
        IOException ioError = null;
        String msg = null;

        long requestStart = System.currentTimeMillis();
        long start = System.nanoTime();

        try {
            header = MessageHeader.get();
            _logger.trace("AH in " + (System.nanoTime() - start) + " ns.");

            start = System.nanoTime();
            request.init(header);
            _logger.trace(request.info() + " initialized in " + (System.nanoTime() - start) + " ns.");

            for (int requestCount = 0; requestCount < _requestRetries; requestCount++) {
                start = System.nanoTime();
                gwSocketPair = _socketPool.acquire(request);
                _logger.trace("SSA in " + (System.nanoTime() - start) + " ns.");

                if (gwSocketPair != null) {
                    if (gwSocketPair.getValue0() == null) {
                        refreshGatewaysAsync("ngw");
                        _logger.warn("Couldn't connect to any gateways. Retrying after 500 ms.");
                        try {
                            Thread.sleep(_requestRetryIntervalMs);
                        } catch (InterruptedException e) {
                            throw new MessagingException("Interrupted while waiting to retry connection.", e);
                        }
                        continue;
                    }

                    if (gwSocketPair.getValue1() == null) {
                        continue;
                    }

                    try {
                        CompletableFuture<T> future = new CompletableFuture<>();
                        // The local-host flag comes from the pool and is set on the shared header
                        // before the session builds the async send.
                        header.setLocalHostPresent(_socketPool.isLocalHostPresent());
                        Runnable runnable = gwSocketPair.getValue1().sendRecieveAsync(future, request);

                        // exceptionally maps a failure to a null result, so the thenRunAsync
                        // cleanup runs whether the future completes normally or exceptionally,
                        // releasing the pair on the request pool.
                        future
                            .exceptionally(ex -> null)
                            .thenRunAsync(new CleanupRunnable(gwSocketPair), _requestPool);

                        // The cleanup stage is attached before this submit, so the pair is
                        // released only after the future settles, never by this method itself.
                        _requestPool.submit(runnable);

                        return future;
                    } catch (IOException ioe) {
                        msg = "Could not connect to gateway. Server unavailable. Refreshing gateways.";
                        ioError = ioe;
                        _logger.info(msg);
                        // Unlike the sync sends, gwSocketPair is not cleared here; there is no
                        // finally in this method to release it.
                        _socketPool.free(gwSocketPair);
                        _socketPool.refreshGatewayListAsync("sendAsync-ioe");
                        _logger.warn(msg);
                    }
                } else {
                    _logger.info("Could not connect to gateway. Server unavailable. Refreshing gateways.");
                    _socketPool.refreshGatewayListAsync("sendAsync");
                }

                _logger.warn("Couldn't connect to any gateways. Retrying after 500 ms.");
                try {
                    Thread.sleep(_requestRetryIntervalMs);
                } catch (InterruptedException e) {
                    throw new MessagingException("Interrupted while waiting to retry connection.", e);
                }
                _logger.warn("Retrying request after sleep; attempt#: " + requestCount);
            }

            // After all passes fail, msg and ioError describe the last IOException, or are null if
            // no pair was ever usable.
            throw new MessagingException(msg, ioError);
        } catch (Exception e) {
            _logger.error(e.getMessage());
            throw new MessagingException("Exception occurred during request.", e);
        }
    }

    /**
     * Async send pinned to the given event-handling address. It has no sleeps between passes, and
     * it returns null when the pool yields no pair instead of retrying, so callers must handle a
     * null future.
     */
    public <T extends Reply> CompletableFuture<T> sendRequestAsync(Request<T> request, InetSocketAddress eventHandlingAddress) throws MessagingException {
        Pair<Gateway, SocketSession> gwSocketPair = null;
        MessageHeader header = null;
        IOException ioError = null;
        String msg = null;

        try {
            header = MessageHeader.get();
            request.init(header);

            for (int requestCount = 0; requestCount < _requestRetries; requestCount++) {
                // Only an IOException from building the async send leads to another pass; the loop
                // has no delay, so up to 100 attempts can run immediately.
                gwSocketPair = _socketPool.acquire(eventHandlingAddress);

                if (gwSocketPair != null) {
                    try {
                        CompletableFuture<T> future = new CompletableFuture<>();
                        header.setLocalHostPresent(_socketPool.isLocalHostPresent());
                        Runnable runnable = gwSocketPair.getValue1().sendRecieveAsync(future, request);

                        future
                            .exceptionally(ex -> null)
                            .thenRunAsync(new CleanupRunnable(gwSocketPair), _requestPool);

                        _requestPool.submit(runnable);

                        return future;
                    } catch (IOException ioe) {
                        msg = "Could not connect to gateway. Server unavailable.";
                        ioError = ioe;
                        _socketPool.free(gwSocketPair);
                        _socketPool.refreshGatewayListAsync("sendAsyncAeh");
                        _logger.warn(msg);
                    }
                } else {
                    // A null pair ends the call at once with a null result instead of a retry or
                    // an exception.
                    return null;
                }
            }

            throw new MessagingException(msg, ioError);
        } catch (Exception e) {
            _logger.error(e.getMessage());
            throw new MessagingException("Exception occurred during request.", e);
        }
    }

    public void refreshGatewaysAsync(String caller) {
        _socketPool.refreshGatewayListAsync(caller);
    }

    /**
     * The first call builds the handler from the pool's primary event-handler session plus
     * auxiliary sessions, and registers it with the pool. Later calls return that cached instance.
     */
    public AsyncEventHandler acquireAsyncEventHandler() {
        if (_eventHandler != null)
            return (AsyncEventHandler)_eventHandler;

        SocketSession primarySession =  _socketPool.getAsyncEventHandlerSession();
        // Auxiliary sessions are looked up by the primary session's socket address, so the primary
        // must be obtained first.
        SocketSession[] auxSession = _socketPool.getAsyncEventHandlerAuxiliarySessions(primarySession.getSocketAddress());

        AsyncEventHandler eventHandler = new AsyncEventHandler(this, primarySession, auxSession, _socketPool.isLocalHostPresent());
        _socketPool.registerGatewayReliantHandler(eventHandler);

        _eventHandler = eventHandler;

        return eventHandler;
    }

    public int getNumHosts() {
        return _socketPool.getNumHosts();
    }

    /**
     * Valid only when the pool reports a local host; otherwise it throws IllegalArgumentException
     * instead of returning an empty list.
     */
    public List<Integer> getLocalPartitions() {
        if (!_socketPool.isLocalHostPresent())
            throw new IllegalArgumentException("Client is a remote client. Cannot access local partitions because there is no local host.");

        return _socketPool.getLocalPartitions();
    }

    public List<Gateway> getActiveGateways() {
        return _socketPool.getActiveGateways();
    }

    public boolean isLocalHostPresent() {
        return _socketPool.isLocalHostPresent();
    }

    /**
     * Completion stage for async sends. It returns the captured pair to the pool unless the pair
     * or its session is null.
     */
    private class CleanupRunnable implements Runnable {
        private final Pair<Gateway, SocketSession> _gatewaySocketSessionPair;


        CleanupRunnable(Pair<Gateway, SocketSession> gatewaySocketSessionPair) {
            _gatewaySocketSessionPair = gatewaySocketSessionPair;
        }

        @Override
        public void run() {
            if (_gatewaySocketSessionPair != null && _gatewaySocketSessionPair.getValue1() != null)
                _socketPool.release(_gatewaySocketSessionPair);
        }
    }

    /**
     * Frees every pooled socket before stopping the executor, so still-queued cleanups never run.
     */
    public void shutdown() {
        _logger.info("Shutting down grid connection...");
        _socketPool.freeAll();
        // shutdownNow interrupts running tasks and drops queued ones, including pending send
        // runnables.
        _requestPool.shutdownNow();
    }
}
