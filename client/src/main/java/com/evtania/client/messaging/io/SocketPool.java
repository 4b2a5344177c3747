package com.evtania.client.messaging.io;

import com.evtania.client.messaging.ClientConfiguration;
import com.evtania.client.messaging.Gateway;
import com.evtania.client.messaging.GatewayList;
import com.evtania.client.messaging.GatewayReliantHandler;
import com.evtania.client.messaging.MessagingException;
import com.evtania.client.messaging.Reply;
import com.evtania.client.messaging.Request;
import com.evtania.client.messaging.messages.GetGatewayListReply;
import com.evtania.client.messaging.messages.GetGatewayListRequest;
import com.evtania.client.messaging.messages.MessageHeader;
import com.evtania.client.messaging.messages.MessageTypes;
import com.evtania.client.util.NetUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.StampedLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.javatuples.Pair;

/**
 * This class represents a pool of SocketSessions through which the messaging layer can send and receive requests.
 * Initially it fetches a gateway list from a ScaleOut StateServer host. It then asynchronously refreshes
 * this gateway list.
 */
public class SocketPool {

    /**
     * Each queue is bounded by _maxServerConnections, and a gateway with no idle sessions may have
     * no entry at all.
     */
    private ConcurrentHashMap<Gateway, LinkedBlockingQueue<SocketSession>> _socketsPerGateway = null;
    // the actual pool of SocketSessions which are being reused. We poll Sessions from these lists to represent
    // an acquisition and offer sessions to these lists to represent a release.
    private GatewayList _gatewayList = null;
    // keeps track of number of SocketSessions currently in use for each gateway.
    private final ConcurrentHashMap<Gateway, AtomicInteger> _socketUseCountPerGateway = new ConcurrentHashMap<>();
    // this contains all the configurables for a socket connection, i.e. IO buffer sizes.
    private final SocketConfiguration _socketConfiguration;
    // these are configurable items set by the client via ClientConfiguration.
    private final boolean _useSecure;
    private final boolean _usePrivateGateways;
    private final List<InetSocketAddress> _bootstrapGateways;
    private final int _maxServerConnections;

    private final Logger _logger;
    private final ExecutorService _service;
    private final boolean _localHostPresent;
    private final InetSocketAddress _localServerAddress;

    /**
     * The write lock is taken only by refreshSocketsPerGateway and the flag check in
     * refreshGatewayListAsync. acquire, release and free read under this lock, trying to take
     * it without waiting first.
     */
    private final StampedLock GATEWAY_LOCK;

    private final List<GatewayReliantHandler> _gatewayReliantHandlers;

    private volatile boolean _gatewayListUpdateInProgress;
    /**
     * This caches the event-handling gateway, which is reused while it stays active.
     */
    private Gateway _asyncHostGateway;

    /*
     * Number of attempts to reach a gateway before failing and throwing an exception.
     */
    private final static int MAX_LOAD_INITIAL_GATEWAYS_RETRIES = 5;

    public SocketPool(ClientConfiguration clientConfiguration) throws MessagingException {
        _socketConfiguration = clientConfiguration.getSocketConfiguration();
        _useSecure = clientConfiguration.getUseSecure();
        _usePrivateGateways = clientConfiguration.getUsePrivateGateways();
        _bootstrapGateways = clientConfiguration.getConfiguredHostList();
        _maxServerConnections = clientConfiguration.getMaxServerConnections();
        _localHostPresent = clientConfiguration.getLocalHostPresent();

        _logger = LogManager.getLogger(SocketPool.class.getName());
        GATEWAY_LOCK = new StampedLock();
        _gatewayReliantHandlers = new LinkedList<>();

        // One daemon thread runs the initial gateway-list exchanges and every later refresh in
        // sequence, and does not keep the JVM alive.
        _service = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "GatewayRefreshThread");
                t.setDaemon(true);
                return t;
            }
        });

        try {
            _localServerAddress = initialize();
            _logger.info("Connection initialized; starting as {}", _localHostPresent ? "local client" : "remote client");
        } catch (MessagingException me) {
            // this will handle any exceptions thrown by initialize()
            String msg = "Could not initialize connection to a ScaleOut in-memory data grid. Ensure the hosts are started and ready.";
            throw new MessagingException(msg, me);
        }
    }

    /**
     * This method first populates the initial _gatewayList, then opens the socket pools for the gateways and
     * returns the address of a gateway on a local interface, or null if there is none.
     */
    private InetSocketAddress initialize() throws MessagingException {
        if (_gatewayList == null) {
            initializeGatewayList(_bootstrapGateways, _useSecure);
        }

        // Every gateway starts with an in-use count of zero, which createSocketsForGateway needs
        // before it will open sessions.
        for (Gateway gw : _gatewayList) {
            _socketUseCountPerGateway.put(gw, new AtomicInteger(0));
        }

        _socketsPerGateway = new ConcurrentHashMap<>();
        boolean socketsInitialized = false;
        // Socket creation is retried up to 5 times back to back, with no pause.
        for (int i = 0; i < MAX_LOAD_INITIAL_GATEWAYS_RETRIES; i++) {
            try {
                this.refreshSocketsPerGateway();
                socketsInitialized = true;
                break;
            } catch (MessagingException me) {
                _logger.warn(me.getMessage());
            }
        }
        if (!socketsInitialized) {
            throw new MessagingException("Could not connect to gateways. Ensure client-to-server connectivity.");
        }
        Set<InetAddress> localInterfaces = NetUtils.getLocalInterfaces();
        InetSocketAddress localAddress = null;
        Gateway[] gateways = _gatewayList.getAllGateways();
        // There is no break, so when several gateways sit on local interfaces the last one listed
        // becomes the local server address.
        for (Gateway gateway : gateways) {
            if (localInterfaces.contains(gateway.address().getAddress())) {
                localAddress = gateway.address();
            }
        }

        return localAddress;
    }

    /**
     * initializes gatewaylist, may be only called if glist is empty.
     */
    private void initializeGatewayList(List<InetSocketAddress> hostList, boolean useSSL) throws MessagingException {
        /*
         * Sync method that will only set the instance variable _gatewayList if it
         * obtains an initial gateway list from the server. So as to not go into a
         * loop we only retry on the connection to the state server
         */

        if (_gatewayList != null) {
            throw new IllegalStateException("SocketPool was already initialized. Call refreshGatewayList()");
        }
        int retries = 0;

        while (true) {
            Exception openSessionException = null;
            for (InetSocketAddress host : hostList) {
                MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_REPL_GWY_REQ_MSG);
                SocketSession session = null;
                try {
                    CompletableFuture<GetGatewayListReply> future = new CompletableFuture<>();
                    // The stage returned here is discarded, so it only logs. get on future still
                    // throws if the exchange failed, which lands in the generic catch below.
                    future.exceptionally((ex) -> {
                        _logger.warn("Connection closed by server.");
                        _logger.warn(ex.getMessage());
                        return null;
                    });
                    GetGatewayListRequest request = new GetGatewayListRequest(header, host, _usePrivateGateways);
                    header.setLocalHostPresent(_localHostPresent);

                    session = new SocketSession("-1", host, _socketConfiguration, useSSL);
                    Runnable runnable = session.sendRecieveAsync(future, request);
                    _service.submit(runnable);

                    // This blocks the constructing thread until the exchange runs on the refresh
                    // executor. That works because the single refresh thread is idle during
                    // construction.
                    GetGatewayListReply reply = future.get();
                    session.close();
                    if (reply == null) {
                        continue;
                    }
                    GatewayList replyGwList = reply.gatewayList();
                    // The header is swapped for the reply's, so the finally block recycles the
                    // reply header when a reply arrived and the request header otherwise.
                    header = reply.header(); // get the header associated with the reply

                    if (replyGwList == null) {
                        continue;
                    }
                    _gatewayList = replyGwList;
                    // The loop stops at the first bootstrap host that returns a list; the
                    // remaining hosts are not asked.
                    break;
                } catch (IOException ioe) {
                    _logger.warn("Connection closed by server.");
                    _logger.warn(ioe.getMessage());
                    openSessionException = ioe;
                } catch (Exception e) {
                    _logger.warn(e.getMessage());
                    openSessionException = e;
                } finally {
                    if (session != null && !session.isClosed()) {
                        session.close();
                    }
                    header.recycle();
                }
            }
            if (_gatewayList != null) {
                // Found gateway list; query the gateways for their fresh full gwy list (picks up new gateways)
                for (InetSocketAddress host : _gatewayList.getAllGatewayAddresses()) {
                    SocketSession session = null;
                    try {
                        CompletableFuture<GetGatewayListReply> future = new CompletableFuture<>();
                        future.exceptionally((ex) -> {
                            _logger.warn("Connection closed by server.");
                            _logger.warn(ex.getMessage());
                            return null;
                        });
                        MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_REPL_GWY_REQ_MSG);
                        header.setLocalHostPresent(_localHostPresent);

                        GetGatewayListRequest request = new GetGatewayListRequest(header, host, _usePrivateGateways);

                        session = new SocketSession("-1", host, _socketConfiguration, useSSL);

                        Runnable runnable = session.sendRecieveAsync(future, request);
                        _service.submit(runnable);

                        GetGatewayListReply reply = future.get();
                        session.close();
                        if (reply == null) {
                            continue;
                        }
                        GatewayList replyGwList = reply.gatewayList();

                        if (replyGwList == null) {
                            continue;
                        }
                        for (Gateway gw : replyGwList) {
                            _gatewayList.add(gw);
                        }
                    } catch (IOException ioe) {
                        _logger.warn("Connection closed by server.");
                        _logger.warn(ioe.getMessage());
                        openSessionException = ioe;
                    } catch (Exception e) {
                        _logger.warn(e.getMessage());
                        openSessionException = e;
                    } finally {
                        if (session != null && !session.isClosed()) {
                            session.close();
                        }
                    }
                }
                _logger.info("Initialized: GatewayList: " + _gatewayList);
                return;
            } else {
                // With a limit of 5 this makes 6 passes over the host list with 5 pauses of 500
                // ms, about 2.5 s of waiting, before giving up.
                if (retries == MAX_LOAD_INITIAL_GATEWAYS_RETRIES) {
                    String msg = "loadInitialGatewayList() Failed to connect to StateServer after " + retries + " retries of every gateway. No configured gateways available.";
                    _logger.error(msg);
                    if (openSessionException != null) {
                        throw new MessagingException(msg, openSessionException);
                    } else {
                        throw new MessagingException(msg);
                    }
                }
                // Haven't yet received the initial host list to parse
                _logger.warn("loadInitialGatewayList() Couldn't connect to StateServer after trying every gateway. Retrying after 500 ms.");
                try {
                    Thread.sleep(500);
                    retries++;
                } catch (InterruptedException ie) {
                    // An interrupt during the pause ends initialization with a MessagingException.
                    throw new MessagingException(ie.getMessage(), ie);
                }
            }
        }
    }


    public void refreshGatewayListSync() throws MessagingException {

        _gatewayListUpdateInProgress = true;
        boolean gatewayListRefreshed = false;

        MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_REPL_GWY_REQ_MSG);
        // Active gateways are asked one at a time, stopping at the first that returns a list; an
        // IOException moves on to the next gateway.
        for (Gateway gw : _gatewayList.getAllActiveGateways()) {
            SocketSession session = null;
            try {

                GetGatewayListRequest request = new GetGatewayListRequest(header, gw.address(), _usePrivateGateways);

                session = new SocketSession("-1", gw.address(), _socketConfiguration, _useSecure);

                GetGatewayListReply reply = session.sendRecieveSync(request);
                GatewayList latest = reply.gatewayList();

                if (latest == null) {
                    continue;
                }

                gatewayListRefreshed = _gatewayList.markInactiveExcept(latest.getAllGateways());

                session.close();
                session = null;
                // This is set true whatever markInactiveExcept returned, so any received list
                // leads to a socket refresh.
                gatewayListRefreshed = true;
                // A recent list from a gateway was obtained. Break.
                break;

            } catch (IOException ioe) {
                _logger.warn("Connection closed by server.");
                //check if other exceptions would be OK to also retry on
            } catch (MessagingException | RuntimeException e) {
                _gatewayListUpdateInProgress = false;
                throw e;
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        }

        if (gatewayListRefreshed) {
            this.refreshSocketsPerGateway();
        }
        // refreshSocketsPerGateway also clears the flag; this line covers the case where no
        // gateway answered.
        _gatewayListUpdateInProgress = false;
    }

    /**
     * Simple getter method that returns bool on localhostpresent.
     */
    public boolean isLocalHostPresent() {
        return _localHostPresent;
    }

    /**
     * Returns the number of "backend hosts" (gateways). The result might be stale.
     */
    public int getNumHosts() {
        return _gatewayList.size();
    }

    /**
     * Returns the list of partitions held by the local host. The list might be stale.
     */
    public List<Integer> getLocalPartitions() {
        HashMap<InetAddress, Set<Integer>> mapping = _gatewayList.getHostToPartitionMapping(false);
        // With no mapping yet, an asynchronous refresh starts and the caller gets an empty list
        // instead of waiting.
        if (mapping == null) {
            this.refreshGatewayListAsync("glp");
            return new LinkedList<>();
        }
        if (_localServerAddress == null) {
            return new LinkedList<>();
        }
        Set<Integer> localPartitions = mapping.getOrDefault(_localServerAddress.getAddress(), null);
        if (localPartitions == null) {
            return new LinkedList<>();
        } else {
            return new LinkedList<>(localPartitions);
        }
    }

    /**
     * Returns a list of all active gateways.
     */
    public List<Gateway> getActiveGateways() {
        return _gatewayList.getAllActiveGateways();
    }

    /**
     * This method asynchronously refreshes the full gateway list, then the socket pools, then notifies the
     * registered gateway reliant handlers. It double-checks whether a refresh is already running.
     */
    public void refreshGatewayListAsync(String caller) {
        // The unlocked check of the volatile flag turns away most duplicate calls cheaply. The
        // second check under the write lock ensures only one caller sets it.
        if (_gatewayListUpdateInProgress) {
            _logger.info("[Initiator:" + caller + "] Gateway list refresh in progress(0).");
            return;
        }
        long stamp = GATEWAY_LOCK.writeLock();
        try {
            if (_gatewayListUpdateInProgress) {
                _logger.info("[Initiator:" + caller + "] Gateway list refresh in progress(1).");
                return;
            } else {
                _gatewayListUpdateInProgress = true;
                _logger.info("[Initiator:" + caller + "] Refreshing gateway list.");
            }
        } finally {
            GATEWAY_LOCK.unlockWrite(stamp);
        }

        CompletableFuture<Void> future = new CompletableFuture<>();
        // exceptionally returns a stage that completes normally with null when the refresher
        // fails, so the socket refresh and handler notification below still run after a failed
        // refresh. In that case it is the socket refresh that clears _gatewayListUpdateInProgress.
        future.exceptionally((ex) -> {
                _logger.error(ex.getMessage());
                return null;
            }).thenRunAsync(() -> {
                try {
                    this.refreshSocketsPerGateway();
                } catch (MessagingException me) {
                    _logger.warn(Arrays.toString(me.getStackTrace()));
                }
            },
            _service).thenRunAsync(() -> {
                _logger.info("Refreshing gateway reliant handlers.");
                HashMap<InetAddress, Set<Integer>> mapping = _gatewayList.getHostToPartitionMapping(true);
                if (mapping != null) {
                    for (GatewayReliantHandler grh : _gatewayReliantHandlers) {
                        grh.gatewaysRefreshed(this);
                    }
                    _logger.info("Gateway reliant handlers refreshed.");
                }
            }, _service);
        // The refresher is queued on the same single-thread executor as the stages chained above,
        // so they run strictly after it completes the future.
        _service.submit(new GatewayRefresher(future));
    }

    /**
     * This method refreshes _socketsPerGateway and _socketUseCountPerGateway to reflect new Gateways added
     * by glist update and closes stale gateways. It doesn't update _gatewayList itself.
     */
    private void refreshSocketsPerGateway() throws MessagingException {
        _logger.trace("Attempting to refresh sockets...");
        // While the write lock is held, acquire, release and free take their read-lock path and
        // wait until the pools are rebuilt.
        long stamp = GATEWAY_LOCK.writeLock();
        try {
            _logger.trace("Performing refresh.");
            for (Gateway gw : _gatewayList) {
                // Counts are added before pools are built, because createSocketsForGateway creates
                // nothing for a gateway without a count.
                if (!_socketUseCountPerGateway.containsKey(gw)) {
                    _socketUseCountPerGateway.put(gw, new AtomicInteger(0));
                }
                if (gw.isActive()) {
                    // Closed sessions are dropped before topping up, so the size used for the
                    // top-up counts only open sessions.
                    cleanupSockets(gw);
                    createSocketsForGateway(gw);
                } else {
                    cleanupSockets(gw);
                }
            }
        } finally {
            // The flag is cleared even when the refresh throws, so a failed socket refresh does
            // not block later asynchronous refreshes.
            _gatewayListUpdateInProgress = false;
            GATEWAY_LOCK.unlockWrite(stamp);
            _logger.trace("Full gateway and socket connection refresh complete.");
        }

    }

    private void cleanupSockets(Gateway gw) {
        _logger.trace("Cleaning up existing socket connections for " + gw.toString());
        //first check if we want to clean all up
        if (!gw.isActive()) {
            // For an inactive gateway both the pool and the in-use count are dropped. Sessions
            // still in use are then closed by release when they come back.
            LinkedBlockingQueue<SocketSession> toClose = _socketsPerGateway.remove(gw);
            if (toClose != null) {
                for (SocketSession session : toClose) {
                    session.close();
                }
            }
            _socketsPerGateway.remove(gw);
            _socketUseCountPerGateway.remove(gw);
            _logger.trace("Cleaned up sockets for inactive gateway: " + gw + " " + (SocketSession.getSocketSessionCount()));
            return;
        }

        //now remove any closed sockets from the existing pool; sockets in use are not touched here.
        LinkedBlockingQueue<SocketSession> existingPool = _socketsPerGateway.remove(gw);
        if (existingPool != null) {
            List<SocketSession> toRemove = new LinkedList<>();
            for (SocketSession session : existingPool) {
                if (session.isClosed()) {
                    toRemove.add(session);
                } else if (!gw.isActive()) {
                    session.close();
                    toRemove.add(session);
                }
            }
            existingPool.removeAll(toRemove);
            if (!existingPool.isEmpty()) {
                _socketsPerGateway.put(gw, existingPool);
            }
            if (_socketUseCountPerGateway.get(gw) != null) {
                _logger.trace("Cleaned up existing socket connections for " + gw.toString() + " in use: " + _socketUseCountPerGateway.get(gw).get() + " pool size: " + existingPool.size());
            } else {
                _logger.trace("Cleaned up existing socket connections for " + gw.toString() + " pool size: " + existingPool.size());
            }
        } else {
            if (_socketUseCountPerGateway.get(gw) != null) {
                _logger.trace("Cleaned up existing socket connections for " + gw.toString() + " in use: " + _socketUseCountPerGateway.get(gw).get());
            } else {
                _logger.trace("Cleaned up existing socket connections for " + gw.toString());
            }
        }
    }

    private void createSocketsForGateway(Gateway gw) {
        if (!gw.isActive()) {
            return;
        }
        LinkedBlockingQueue<SocketSession> existingPool = _socketsPerGateway.get(gw);
        LinkedBlockingQueue<SocketSession> gwPool = (existingPool != null ? existingPool : new LinkedBlockingQueue<>(_maxServerConnections));
        int existingPoolSize = (existingPool != null ? existingPool.size() : 0);
        if (_socketUseCountPerGateway.get(gw) != null) {
            // existing pool size plus the number of sockets marked as in use
            existingPoolSize += _socketUseCountPerGateway.get(gw).get();
            int numSocketCreated = 0;
            // This tops the gateway up to _maxServerConnections, counting idle and in-use
            // sessions. With a limit of 8, 3 idle and 2 in use, it creates 3; if in-use alone
            // reaches the limit, it creates none.
            for (int i = 0; i < (_maxServerConnections - existingPoolSize); i++) {
                try {
                    gwPool.add(new SocketSession(i + "", gw.address(), _socketConfiguration, _useSecure));
                    numSocketCreated++;
                } catch (IOException ioe) {
                    _logger.warn("Exception occurred while refreshing sockets.", ioe);
                    _gatewayList.markInactive(gw);
                    break;
                }
            }

            // An empty queue is stored only while sessions are in use, so they go back into it;
            // otherwise acquire finds no pool and returns its null results for this gateway.
            if (!gwPool.isEmpty() || existingPoolSize > 0) {
                _socketsPerGateway.put(gw, gwPool);
            }
            if (numSocketCreated > 0) {
                _logger.info("Created " + numSocketCreated + " sockets for " + gw.toString());
            }
        } else {
            // sanity check as we should not get here.
            for (Gateway agw : _gatewayList) {
                _logger.trace("AGW: " + agw.hashCode() + " gw: " + gw.hashCode());
            }
        }

    }

    /**
     * This method returns the maximum number of parallel requests that could be sent.
     */
    public int getMaxSubmitRequests() {
        // This is twice the total pool capacity: with 4 connections per gateway and 3 gateways it
        // allows 24.
        return _maxServerConnections * _gatewayList.size() * 2;
    }

    /**
     * This method attempts to acquire a gateway-socket pair and return it to the caller. If it cannot determine the
     * gateway both values of the pair are null; if the pool is exhausted the socket is null.
     */
    public <T extends Reply> Pair<Gateway, SocketSession> acquire(Request<T> request) {
        LinkedBlockingQueue<SocketSession> gwPool = null;
        if (_gatewayList == null) {
            throw new IllegalStateException("gatewayList is null.");
        }
        long stamp = GATEWAY_LOCK.tryReadLock();
        try {
            if (GATEWAY_LOCK.validate(stamp)) {
                MessageHeader header = request.header();
                header.setLocalHostPresent(_localHostPresent);
                // read lock taken without waiting
                Gateway gw = _gatewayList.get(header); //retrieve the current active list and attempt to lookup the host
                if (gw == null || !gw.isActive()) {
                    return new Pair<>(null, null);
                }
                gwPool = _socketsPerGateway.get(gw);
                if (gwPool == null) {
                    // pool not sized correctly for any gateway
                    return new Pair<>(null, null);
                }
                // This waits up to 100 ms for another caller to release a session. A timeout
                // returns the gateway with a null session, so the caller can tell exhaustion from
                // an unknown gateway.
                SocketSession session = gwPool.poll(100, TimeUnit.MILLISECONDS);
                if (session == null) {
                    // pool exhausted
                    return new Pair<>(gw, null);
                }
                Pair<Gateway, SocketSession> ret = new Pair<>(gw, session);
                // The in-use count rises only once a session was actually taken; release lowers it
                // again.
                AtomicInteger inUse = _socketUseCountPerGateway.get(gw);
                if (inUse != null) {
                    inUse.incrementAndGet();
                }
                return ret;
            } else {
                // This blocks until the socket refresh holding the write lock finishes, so the
                // lookup sees the rebuilt pools.
                long rlStamp = GATEWAY_LOCK.readLock();
                try {
                    MessageHeader header = request.header();
                    header.setLocalHostPresent(_localHostPresent);
                    Gateway gw = _gatewayList.get(request.header()); //retrieve the current active list and attempt to lookup the host
                    if (gw == null || !gw.isActive()) {
                        return new Pair<>(null, null);
                    }
                    gwPool = _socketsPerGateway.get(gw);
                    if (gwPool == null) {
                        return new Pair<>(null, null);
                    }
                    SocketSession session = gwPool.poll(100, TimeUnit.MILLISECONDS);
                    if (session == null) {
                        return new Pair<>(gw, null);
                    }
                    Pair<Gateway, SocketSession> ret = new Pair<>(gw, session);
                    AtomicInteger inUse = _socketUseCountPerGateway.get(gw);
                    if (inUse != null) {
                        inUse.incrementAndGet();
                    }
                    return ret;
                } finally {
                    GATEWAY_LOCK.unlockRead(rlStamp);
                }
            }
        } catch (InterruptedException ie) {
            // poll's InterruptedException clears the thread's interrupt flag, and the caller gets
            // null here, distinct from both Pair results.
            return null;
        } finally {
            if (stamp != 0L) {
                GATEWAY_LOCK.unlockRead(stamp);
            }
        }
    }

    /**
     * This method attempts to acquire a gateway-socket pair and return it to the caller. If it cannot determine the
     * gateway or the pool is exhausted it will return a null.
     */
    public <T extends Reply> Pair<Gateway, SocketSession> acquire(InetAddress eventHandlingAddress) {
        _logger.trace("Acquiring gatewaypair");
        LinkedBlockingQueue<SocketSession> gwPool = null;
        if (_gatewayList == null) {
            throw new IllegalStateException("gatewayList is null.");
        }
        long stamp = GATEWAY_LOCK.tryReadLock();
        try {
            _logger.trace("validating stamp");
            if (GATEWAY_LOCK.validate(stamp)) {
                _logger.trace("optimistic read complete");
                // read lock taken without waiting
                Gateway gw;
                // A loopback address maps to the gateway on this machine as found by initialize.
                // _localServerAddress is null when no gateway is on a local interface.
                if (eventHandlingAddress.isLoopbackAddress()) {
                    gw = _gatewayList.get(_localServerAddress);
                } else {
                    gw = _gatewayList.get(eventHandlingAddress);
                }
                if (gw == null || !gw.isActive()) {
                    //Has not been initialized or a new gw connect is waiting for a connection
                    return null;
                }
                _logger.trace("retrieved gateway: " + gw.address());
                gwPool = _socketsPerGateway.get(gw);
                if (gwPool == null) {
                    // pool not sized correctly for any gateway
                    return null;
                }
                SocketSession session = gwPool.poll(100, TimeUnit.MILLISECONDS);
                if (session == null) {
                    // pool exhausted
                    return null;
                }
                Pair<Gateway, SocketSession> ret = new Pair<>(gw, session);
                AtomicInteger inUse = _socketUseCountPerGateway.get(gw);
                if (inUse != null) {
                    inUse.incrementAndGet();
                }
                return ret;
            } else {
                _logger.trace("couldn't optimistically read, acquiring read lock");
                long rlStamp = GATEWAY_LOCK.readLock();
                try {
                    _logger.trace("lock acquired");
                    Gateway gw;
                    if (eventHandlingAddress.isLoopbackAddress()) {
                        gw = _gatewayList.get(_localServerAddress);
                    } else {
                        gw = _gatewayList.get(eventHandlingAddress);
                    }
                    if (gw == null || !gw.isActive()) {
                        //Has not been initialized or a new gw connect is waiting for a connection
                        return null;
                    }
                    _logger.trace("retrieved gateway: " + gw.address());
                    gwPool = _socketsPerGateway.get(gw);
                    if (gwPool == null) {
                        // pool not sized correctly for any gateway
                        return null;
                    }
                    SocketSession session = gwPool.poll(100, TimeUnit.MILLISECONDS);
                    if (session == null) {
                        // pool exhausted
                        return null;
                    }
                    Pair<Gateway, SocketSession> ret = new Pair<>(gw, session);
                    AtomicInteger inUse = _socketUseCountPerGateway.get(gw);
                    if (inUse != null) {
                        inUse.incrementAndGet();
                    }
                    return ret;
                } finally {
                    GATEWAY_LOCK.unlockRead(rlStamp);
                }
            }
        } catch (InterruptedException ie) {
            return null;
        } finally {
            if (stamp != 0L) {
                GATEWAY_LOCK.unlockRead(stamp);
            }
        }
    }

    /**
     * This method attempts to acquire a gateway-socket pair and return it to the caller. If it cannot determine the
     * gateway or the pool is exhausted it will return a null.
     */
    public <T extends Reply> Pair<Gateway, SocketSession> acquire(InetSocketAddress eventHandlingAddress) {
        _logger.trace("Acquiring gatewaypair");
        LinkedBlockingQueue<SocketSession> gwPool = null;
        if (_gatewayList == null) {
            throw new IllegalStateException("gatewayList is null.");
        }
        long stamp = GATEWAY_LOCK.tryReadLock();
        try {
            _logger.trace("validating stamp");
            if (GATEWAY_LOCK.validate(stamp)) {
                _logger.trace("optimistic read complete");
                //Get the gateway from the sock add
                Gateway gw = _gatewayList.get(eventHandlingAddress);
                if (gw == null || !gw.isActive()) {
                    //Has not been initialized or a new gw connect is waiting for a connection
                    return null;
                }
                _logger.trace("retrieved gateway: " + gw.address());
                gwPool = _socketsPerGateway.get(gw);
                if (gwPool == null) {
                    // pool not sized correctly for any gateway
                    return null;
                }
                SocketSession session = gwPool.poll(100, TimeUnit.MILLISECONDS);
                if (session == null) {
                    // pool exhausted
                    return null;
                }
                Pair<Gateway, SocketSession> ret = new Pair<>(gw, session);
                AtomicInteger inUse = _socketUseCountPerGateway.get(gw);
                if (inUse != null) {
                    inUse.incrementAndGet();
                }
                return ret;
            } else {
                _logger.trace("couldn't optimistically read, acquiring read lock");
                long rlStamp = GATEWAY_LOCK.readLock();
                try {
                    _logger.trace("lock acquired");
                    Gateway gw = _gatewayList.get(eventHandlingAddress);
                    if (gw == null || !gw.isActive()) {
                        //Has not been initialized or a new gw connect is waiting for a connection
                        return null;
                    }
                    _logger.trace("retrieved gateway: " + gw.address());
                    gwPool = _socketsPerGateway.get(gw);
                    if (gwPool == null) {
                        // pool not sized correctly for any gateway
                        return null;
                    }
                    SocketSession session = gwPool.poll(100, TimeUnit.MILLISECONDS);
                    if (session == null) {
                        // pool exhausted
                        return null;
                    }
                    Pair<Gateway, SocketSession> ret = new Pair<>(gw, session);

                    AtomicInteger inUse = _socketUseCountPerGateway.get(gw);
                    if (inUse != null) {
                        inUse.incrementAndGet();
                    }
                    return ret;
                } finally {
                    GATEWAY_LOCK.unlockRead(rlStamp);
                }
            }

        } catch (InterruptedException ie) {
            return null;
        } finally {
            if (stamp != 0L) {
                GATEWAY_LOCK.unlockRead(stamp);
            }
        }
    }

    /**
     * This method releases the specified SocketSession and decrements the use count for the gateway as necessary.
     * Semantically, if the underlying SocketSession is closed it remains closed.
     */
    public  void release(Pair<Gateway, SocketSession> gwSocketPair) {

        long stamp = GATEWAY_LOCK.tryReadLock();
        // This branch holds a read lock taken without waiting. The else branch waits for it while
        // a socket refresh holds the write lock.
        if (GATEWAY_LOCK.validate(stamp)) {
            //get the SocketSessionPool and offer the session; refetch this in case it was just discovered.
            LinkedBlockingQueue<SocketSession> gwPool = _socketsPerGateway.get(gwSocketPair.getValue0());
            // A pool is missing for an inactive gateway, or for an active one that had no sessions
            // at all at the last socket refresh; the session is then closed instead of pooled.
            if (gwPool == null) {
                gwSocketPair.getValue1().close();
            } else {
                gwPool.offer(gwSocketPair.getValue1());
                _socketsPerGateway.put(gwSocketPair.getValue0(), gwPool);
            }
            AtomicInteger useCount = _socketUseCountPerGateway.get(gwSocketPair.getValue0());
            if (useCount != null) {
                // This balances the increment in acquire. createSocketsForGateway subtracts idle
                // plus in-use sessions, so this count decides how many new sessions a refresh
                // opens.
                useCount.decrementAndGet();
            }
            GATEWAY_LOCK.unlockRead(stamp);
        } else {
            long rlStamp = GATEWAY_LOCK.readLock();
            try {
                //get the SocketSessionPool and offer the session; refetch this in case it was just discovered.
                LinkedBlockingQueue<SocketSession> gwPool = _socketsPerGateway.get(gwSocketPair.getValue0());
                if (gwPool == null) {
                    gwSocketPair.getValue1().close();
                } else {
                    gwPool.offer(gwSocketPair.getValue1());
                    _socketsPerGateway.put(gwSocketPair.getValue0(), gwPool);
                }
                AtomicInteger useCount = _socketUseCountPerGateway.get(gwSocketPair.getValue0());
                if (useCount != null) {
                    useCount.decrementAndGet();
                }
            } finally {
                GATEWAY_LOCK.unlockRead(rlStamp);
            }
        }
    }

    /**
     * Given a <gateway, socket connection pair>, this method marks the gateway inactive, closes the socket and
     * returns it to the pool. This is needed in case the caller discovers a closed SocketSession
     */
    public void free(Pair<Gateway, SocketSession> gwSocketPair) {
        //first mark the gateway inactive.
        this._gatewayList.markInactive(gwSocketPair.getValue0());
        gwSocketPair.getValue1().close();
        _logger.info("gatewaylist after setting to false: " + _gatewayList);

        long stamp = GATEWAY_LOCK.tryReadLock();
        if (GATEWAY_LOCK.validate(stamp)) {
            LinkedBlockingQueue<SocketSession> gwPool = _socketsPerGateway.get(gwSocketPair.getValue0());
            if (gwPool != null) {
                // The closed session is parked in the pool but not handed out while the gateway
                // stays inactive. The next socket refresh closes and drops that gateway's whole
                // pool.
                gwPool.offer(gwSocketPair.getValue1());
                _socketsPerGateway.put(gwSocketPair.getValue0(), gwPool);
            }
            AtomicInteger useCount = _socketUseCountPerGateway.get(gwSocketPair.getValue0());
            if (useCount != null) {
                useCount.decrementAndGet();
            }
            GATEWAY_LOCK.unlockRead(stamp);
        } else {
            long rlStamp = GATEWAY_LOCK.readLock();
            try {
                LinkedBlockingQueue<SocketSession> gwPool = _socketsPerGateway.get(gwSocketPair.getValue0());
                if (gwPool == null) {
                    gwSocketPair.getValue1().close();
                } else {
                    gwPool.offer(gwSocketPair.getValue1());
                    _socketsPerGateway.put(gwSocketPair.getValue0(), gwPool);
                }
                AtomicInteger useCount = _socketUseCountPerGateway.get(gwSocketPair.getValue0());
                if (useCount != null) {
                    useCount.decrementAndGet();
                }
            } finally {
                GATEWAY_LOCK.unlockRead(rlStamp);
            }
        }
    }

    /**
     * This method should be called when the client is irrecoverably finished with the socket pool.
     */
    public void freeAll() {
        for (LinkedBlockingQueue<SocketSession> sessions : _socketsPerGateway.values()) {
            for (SocketSession session : sessions) {
                session.close();
                session = null;
            }
            sessions = null;
        }
        // After this, acquire throws IllegalStateException because _gatewayList is null.
        // shutdownNow also interrupts a running refresh.
        _socketsPerGateway = null;
        _gatewayList = null;
        _service.shutdownNow();
    }

    /**
     * Choice order: the local server when this client runs on a host; then the last chosen gateway
     * if still active; then an active gateway on a local interface. Otherwise, for a remote client
     * only, an active gateway is picked from a per-machine starting point.
     */
    private InetSocketAddress getAsyncConnectAddress() {
        if (_localHostPresent && (_localServerAddress != null)) {
            return _localServerAddress;
        }
        if (_asyncHostGateway != null && _asyncHostGateway.isActive()) {
            return _asyncHostGateway.address();
        }
        Gateway[] allGateways = _gatewayList.getAllGateways();
        if (allGateways.length > 0) {
            int hash = 0;
            Set<InetAddress> localInterfaces = NetUtils.getLocalInterfaces();
            for (Gateway gw : allGateways) {
                if (localInterfaces.contains(gw.address().getAddress())) {
                    if (gw.isActive()) {
                        _asyncHostGateway = gw;
                        return gw.address();
                    }
                }
            }
            // A client on a host never falls back to a remote gateway; it gets null until a local
            // gateway is active.
            if (_localHostPresent) {
                return null;
            }
            for (InetAddress addr : localInterfaces) {
                hash ^= addr.hashCode();
            }
            // The mask clears the sign bit, because % keeps the sign of a negative hash. With hash
            // 10 and 4 gateways the scan tries 2, 3, 0, 1, and the start depends only on this
            // machine's interfaces.
            int startAt = (hash & 0x7FFFFFFF) % allGateways.length;
            for (int i = 0; i < allGateways.length; i++) {
                Gateway gw = allGateways[(startAt + i) % allGateways.length];
                if (gw.isActive()) {
                    _asyncHostGateway = gw;
                    return gw.address();
                }
            }
        }
        return null;
    }

    /**
     * Creates a SocketSession to the StateServer that can be used to asynchronously return replies to requests,
     * specifically for event notifications.
     * @return A `SocketSession`.
     */
    public SocketSession getAsyncEventHandlerSession() {
        InetSocketAddress address = getAsyncConnectAddress();
        if (address == null) {
            return null;
        }
        try {
            _logger.info("Asnyc connect address: " + address);
            return new SocketSession("PriEventHandler", address, _socketConfiguration, _useSecure);
        } catch (IOException e) {
            _logger.warn("Could not connect to event handling gateway " + address + ". Retrying.", e);
            return null;
        }
    }

    /**
     * Remote clients get an empty array. A client on a host gets three extra sessions to the
     * primary handler's address, or null if any of them fails to connect.
     */
    public SocketSession[] getAsyncEventHandlerAuxiliarySessions(InetSocketAddress primaryHandlerSocketAddress) {
        if (!_localHostPresent) {
            return new SocketSession[0];
        }
        SocketSession[] auxHandlers = new SocketSession[3];
        for (int i = 0; i < auxHandlers.length; i++) {
            try {
                auxHandlers[i] = new SocketSession("AuxEventHandler", primaryHandlerSocketAddress, _socketConfiguration, _useSecure);
            } catch (IOException e) {
                _logger.warn("Could not connect to event handling gateway. Retrying.", e);
                return null;
            }
        }
        return auxHandlers;
    }

    public void registerGatewayReliantHandler(GatewayReliantHandler gatewayReliantHandler) {
        _gatewayReliantHandlers.add(gatewayReliantHandler);
    }

    /**
     * This class represents a task to refresh a full GatewayList.
     */
    private class GatewayRefresher implements Runnable {

        final CompletableFuture<Void> _future;

        GatewayRefresher(CompletableFuture<Void> future) {
            _future = future;
        }

        /*
         * Asks the active gateways (or, failing that, all known gateways) for
         * the current list of gateways
         */
        @Override
        public void run() {
            boolean gatewaysRefreshed = false;
            MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_REPL_GWY_REQ_MSG);

            // Every active gateway is asked in turn with no break on success, so a later reply
            // overwrites partition owners set from an earlier one.
            for (Gateway gw : _gatewayList.getAllActiveGateways()) {
                SocketSession session = null;
                try {
                    _logger.trace("Attempting to refresh gateways from " + gw);
                    GetGatewayListRequest request = new GetGatewayListRequest(header, gw.address(),
                        _usePrivateGateways);
                    session = new SocketSession("-1", gw.address(), _socketConfiguration, _useSecure);
                    GetGatewayListReply reply = session.sendRecieveSync(request); //dumb synchronous call is ok
                    if (reply == null) {
                        continue;
                    }
                    GatewayList latest = reply.gatewayList();
                    if (latest == null) {
                        continue;
                    }
                    _gatewayList.markInactiveExcept(latest.getAllGateways());
                    _logger.trace("Latest: " + latest.toString());
                    _logger.trace("_gatewayList: " + _gatewayList);

                    // update the partition map accordingly in case the entire system changes while we're looping
                    for (Gateway active : latest) {
                        int[] partitionMap = active.partitionMap();
                        for (int chunkIndex = 0; chunkIndex < partitionMap.length; chunkIndex++) {
                            int chunk = partitionMap[chunkIndex];
                            int bitIndex = 0;
                            // Each int covers 32 partitions, and bit b of chunk c means partition
                            // c*32+b. For partitionMap {5, 1}, chunk 0 has bits 0 and 2 set and
                            // chunk 1 has bit 0, giving partitions 0, 2 and 32.
                            while (chunk != 0) {
                                if ((chunk & 1) != 0) {
                                    if (bitIndex >= 32) {
                                        break; //somehow this shouldnt really happen anyways
                                    }
                                    int partitionNumber = chunkIndex * 32 + bitIndex;
                                    // The stored owner is the Gateway object already held in
                                    // _gatewayList for that address, not the object from the
                                    // reply.
                                    _gatewayList.set(partitionNumber, _gatewayList.get(active.address()));
                                }
                                // The shift must be unsigned. With >> a chunk with bit 31 set
                                // would stay negative and never reach zero; >>> empties any chunk
                                // after at most 32 shifts.
                                chunk = chunk >>> 1;
                                bitIndex += 1;
                            }
                        }
                    }
                    _logger.info("gwr-r: " + _gatewayList.toString());
                    gatewaysRefreshed = true;
                } catch (IOException ioe) {
                    _logger.warn("Connection closed by server.", ioe);
                    //check if other exceptions would be OK to also retry on
                } catch (MessagingException me) {
                    _logger.warn("Couldn't refresh gateways (1)", me);
                } catch (Exception e) {
                    _logger.error("Couldn't refresh gateways (2)", e);
                } finally {
                    if (session != null) {
                        session.close();
                    }
                    session = null;
                }
            }
            // This fallback runs only when no active gateway produced a list, and it also asks
            // gateways currently marked inactive.
            if (!gatewaysRefreshed) {
                _logger.info("Couldn't refresh gateway list; using exhaustive list.");
                for (Gateway gw : _gatewayList.getAllGateways()) {
                    SocketSession session = null;
                    try {
                        _logger.info("Attempting to refresh gateways from " + gw);
                        GetGatewayListRequest request = new GetGatewayListRequest(header, gw.address(),
                            _usePrivateGateways);
                        session = new SocketSession("-1", gw.address(), _socketConfiguration, _useSecure);
                        GetGatewayListReply reply = session.sendRecieveSync(request); //dumb synchronous call is ok
                        if (reply == null) {
                            continue;
                        }
                        GatewayList latest = reply.gatewayList();
                        if (latest == null) {
                            continue;
                        }
                        // This pass keeps active only the gateways the reply lists as active,
                        // whereas the first pass keeps every gateway the reply lists.
                        _gatewayList.markInactiveExcept(latest.getAllActiveGatewaysAsSet());
                        _logger.info("Latest: " + latest.toString());
                        _logger.info("_gatewayList: " + _gatewayList);

                        // update the partition map accordingly in case the entire system changes while we're looping
                        for (Gateway active : latest) {
                            int[] partitionMap = active.partitionMap();
                            for (int chunkIndex = 0; chunkIndex < partitionMap.length; chunkIndex++) {
                                int chunk = partitionMap[chunkIndex];
                                int bitIndex = 0;
                                while (chunk != 0) {
                                    if ((chunk & 1) != 0) {
                                        if (bitIndex >= 32) {
                                            break; //somehow this shouldnt really happen anyways
                                        }
                                        int partitionNumber = chunkIndex * 32 + bitIndex;
                                        _gatewayList.set(partitionNumber, _gatewayList.get(active.address()));
                                    }
                                    chunk = chunk >>> 1;
                                    bitIndex += 1;
                                }
                            }
                        }
                        _logger.info(_gatewayList.toString());
                        gatewaysRefreshed = true;
                    } catch (IOException ioe) {
                        _logger.warn("Connection closed by server.", ioe);
                        //check if other exceptions would be OK to also retry on
                    } catch (MessagingException me) {
                        _logger.warn("Couldn't refresh gateways (1)", me);
                    } catch (Exception e) {
                        _logger.error("Couldn't refresh gateways (2)", e);
                    } finally {
                        if (session != null) {
                            session.close();
                        }
                        session = null;
                    }
                }
            }
            if (gatewaysRefreshed) {
                _logger.info("Gateway list refreshed (1).");
                _future.complete(null);
            } else {
                // no luck refreshing gateways; signal the failure to the waiting future.
                _logger.info("Couldn't connect to any gateways. Retrying.");
                // Completing exceptionally still lets the chained socket refresh run, because
                // refreshGatewayListAsync turns the failure into a normal null result.
                _future.completeExceptionally(new IOException("Could not connect to any configured gateways."));
            }
        }
    }
}
