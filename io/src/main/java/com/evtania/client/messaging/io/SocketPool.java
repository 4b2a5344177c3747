/*
 * Keeps a pool of open socket sessions to each gateway of a server cluster and picks a gateway for
 * each request. The constructor first learns the gateway list from the configured hosts, then
 * fills the per-gateway pools. After that, the list can be re-read on the caller's thread or on a
 * single daemon thread. Each re-read ends by rebuilding the pools under the write side of a
 * StampedLock. Callers take a session with an acquire method and must hand it back with release,
 * or with free when the gateway failed, so the per-gateway use counts match the sessions actually
 * out. The pools, use counts, gateway list and in-progress flag are shared between caller threads
 * and the refresh thread.
 */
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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.StampedLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.javatuples.Pair;

/**
 * New sessions for a gateway are created only up to _maxServerConnections, counting both idle
 * pooled sessions and sessions currently handed out.
 */
public class SocketPool {

    /**
     * Holds idle sessions per gateway. The map has no entry for a gateway that has no sessions
     * at all or is inactive.
     */
    private ConcurrentHashMap<Gateway, ArrayBlockingQueue<SocketSession>> _socketsPerGateway = null;

    /**
     * Current gateways with their active flags and partition mapping. It is null until the first
     * load and again after freeAll, and acquire throws IllegalStateException while it is null.
     */
    private GatewayList _gatewayList = null;

    /**
     * Sessions handed out and not yet returned, per gateway. Acquire increments the count, release
     * and free decrement it, and createSocketsForGateway counts these as taken slots. A gateway
     * with no entry here gets no new sessions.
     */
    private final ConcurrentHashMap<Gateway, AtomicInteger> _socketUseCountPerGateway = new ConcurrentHashMap<>();

    private final SocketConfiguration _socketConfiguration;

    private final boolean _useSecure;

    private final boolean _usePrivateGateways;

    private final List<InetSocketAddress> _bootstrapGateways;

    /**
     * Capacity of each gateway's queue and the bound on sessions per gateway; it also scales
     * getMaxSubmitRequests.
     */
    private final int _maxServerConnections;

    private final Logger _logger;

    /**
     * A single daemon thread named GatewayRefreshThread. It runs the startup gateway-list
     * exchanges, each GatewayRefresher and the stages chained after it, one at a time in
     * submission order. Being a daemon, it does not keep the JVM alive.
     */
    private final ExecutorService _service;

    private final boolean _localHostPresent;

    /**
     * Address of a gateway whose IP belongs to a local network interface, found once at startup.
     * It is null when no gateway is local, which makes getLocalPartitions return an empty list.
     */
    private final InetSocketAddress _localServerAddress;

    /**
     * Write-held while the pools are rebuilt, and briefly while an async refresh claims the
     * in-progress flag. Read-held by acquire, release and free around pool access.
     */
    private final StampedLock GATEWAY_LOCK;

    private final List<GatewayReliantHandler> _gatewayReliantHandlers;

    private final ClientConfiguration _clientConfiguration;

    /**
     * Set while a list refresh is pending so that further async requests return early. It is
     * volatile because refreshGatewayListAsync reads it before taking the lock. It is cleared by
     * refreshSocketsPerGateway and on the exits of the sync path.
     */
    private volatile boolean _gatewayListUpdateInProgress;

    /**
     * Gateway last chosen for async connections; it is reused for as long as it stays active.
     */
    private Gateway _asyncHostGateway;

    /**
     * Bounds both the startup pool-building attempts and the retries of the initial list load.
     */
    private static final int MAX_LOAD_INITIAL_GATEWAYS_RETRIES = 5;

    /**
     * Every failure from initialize is rethrown wrapped with an operator hint. A constructed pool
     * therefore always has a loaded gateway list and one completed pool rebuild.
     */
    public SocketPool (ClientConfiguration clientConfiguration) throws MessagingException {

        _socketConfiguration = clientConfiguration.getSocketConfiguration();
        _useSecure = clientConfiguration.getUseSecure();
        _usePrivateGateways = clientConfiguration.getUsePrivateGateways();
        _bootstrapGateways = clientConfiguration.getConfiguredHostList();
        _maxServerConnections = clientConfiguration.getMaxServerConnections();
        _localHostPresent = clientConfiguration.getLocalHostPresent();
        _clientConfiguration = clientConfiguration;
        _logger = LogManager.getLogger(SocketPool.class.getName());
        GATEWAY_LOCK = new StampedLock();
        _gatewayReliantHandlers = new LinkedList<GatewayReliantHandler>();
        _service = Executors.newSingleThreadExecutor(new ThreadFactory() {
        	public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "GatewayRefreshThread");
                t.setDaemon(true);
                return t;
        };});

        try {
            _localServerAddress = initialize();
            _logger.info("Connection initialized; starting as {}", _localHostPresent ? "local client" : "remote client");
        }
        catch(MessagingException me)
        {
            final String msg = "Could not initialize connection to a ScaleOut in-memory data grid. Ensure the hosts" +
                    " are started and ready.";
            throw new MessagingException(msg,me);
        }
    }

    /**
     * Loads the gateway list if it is absent and seeds a zero use count for each gateway, which
     * createSocketsForGateway needs before it fills a pool. It then builds the pools, trying up to
     * five times. It returns the address of the last listed gateway whose IP matches a local
     * interface, or null when none does.
     */
    private InetSocketAddress initialize() throws MessagingException {
        if(_gatewayList == null)
        {
            initializeGatewayList(_bootstrapGateways,_useSecure);
        }

        for(Gateway gw:_gatewayList)
        {
            _socketUseCountPerGateway.put(gw,new AtomicInteger(0));
        }

        // Created after the use counts are seeded, since refreshSocketsPerGateway reads and writes
        // this map.
        _socketsPerGateway = new ConcurrentHashMap<>();

        boolean socketsInitialized = false;

        // Only MessagingException is caught and logged per attempt; after five failed attempts
        // construction fails.
        for(int i = 0; i < MAX_LOAD_INITIAL_GATEWAYS_RETRIES; i++)
        {
            try {
                refreshSocketsPerGateway();
                socketsInitialized = true;
                break;
            }
            catch(MessagingException me)
            {
                _logger.warn(me.getMessage());
            }
        }

        if(!socketsInitialized)
        {
            throw new MessagingException("Could not connect to gateways. Ensure client-to-server connectivity.");
        }

        final Set<InetAddress> localInterfaces = NetUtils.getLocalInterfaces();

        InetSocketAddress localAddress = null;

        final Gateway[] gateways = _gatewayList.getAllGateways();

        // There is no break, so if several gateways are local, the last one in array order wins.
        for(final Gateway gateway : gateways)
        {
            if(localInterfaces.contains(gateway.address().getAddress()))
                localAddress = gateway.address();
        }
        return localAddress;
    }

    /**
     * Loads the initial gateway list from the configured hosts, retrying a limited number of times.
     */
    private void initializeGatewayList(List<InetSocketAddress> hostList, boolean useSSL) throws MessagingException {
        // Guarded because this method only loads the first list; later updates go through the
        // refresh methods.
        if(_gatewayList != null) throw new IllegalStateException("SocketPool was already initialized. Call refreshGatewayList()");

        int retries = 0;
        // Each pass asks every configured host in turn and ends early at the first host whose
        // reply carries a list. Retries start at 0 and the check is at 5, so up to six passes run
        // with five 500 ms pauses between them.
        while(true) {
            Exception openSessionException = null;

            for (final InetSocketAddress host : hostList) {
                MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_REPL_GWY_REQ_MSG);

                SocketSession session = null;
                try {
                    // The exceptionally stage only logs. get on the original future still throws
                    // ExecutionException for a failed exchange, and the generic catch records it.
                    CompletableFuture<GetGatewayListReply> future = new CompletableFuture<>();
                    future.exceptionally(ex -> {
                        _logger.warn("Connection closed by server.");
                        _logger.warn(ex.getMessage());
                        return null;
                    });

                    GetGatewayListRequest request = new GetGatewayListRequest(header, host, _usePrivateGateways);
                    header.setLocalHostPresent(_localHostPresent);
                    header.getSossObjKey().setIgnoreKeyAppId(_clientConfiguration.getIgnoreAppId());
                    header.getKey1().setIgnoreKeyAppId(_clientConfiguration.getIgnoreAppId());
                    header.getKey2().setIgnoreKeyAppId(_clientConfiguration.getIgnoreAppId());
                    // A session opened just for this exchange. It is closed right after the reply,
                    // and again in finally if it is still open.
                    session = new SocketSession("-1", host, _socketConfiguration, useSSL);

                    // The exchange runs on the refresh thread while this thread blocks on the
                    // future.
                    Runnable runnable = session.sendRecieveAsync(future, request);
                    _service.submit(runnable);

                    // get has no timeout, so this thread waits for as long as the exchange takes.
                    GetGatewayListReply reply = future.get();
                    session.close();

                    if (reply == null) continue;

                    GatewayList replyGwList = reply.gatewayList();
                    // header now refers to the reply's header, so that is the one finally
                    // recycles.
                    header = reply.header();
                    if (replyGwList == null) continue;

                    _gatewayList = replyGwList;


                    // Leaves the host loop; finally still closes the session and recycles the
                    // header.
                    break;
                }
                catch (IOException ioe) {
                    _logger.warn("Connection closed by server.");
                    _logger.warn(ioe.getMessage());
                    openSessionException = ioe;
                }
                catch (Exception e)
                {
                    _logger.warn(e.getMessage());
                    openSessionException = e;
                }
                finally{
                    // Closes a session left open when the exchange failed before the normal close.
                    if(session != null && !session.isClosed()) session.close();
                    header.recycle();
                }
            }
            // Second phase: asks every gateway from the first list and adds the gateways each one
            // reports, merging their views. Failures here are only logged and never cause another
            // pass.
            if(_gatewayList != null) {
	            for(final InetSocketAddress host : _gatewayList.getAllGatewayAddresses()) {
	            	SocketSession session = null;
	            	try {
                        CompletableFuture<GetGatewayListReply> future = new CompletableFuture<GetGatewayListReply>();
                        future.exceptionally(ex ->
                            {
                                _logger.warn("Connection closed by server.");
                                _logger.warn(ex.getMessage());
                                return null;
                            });
                        MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_REPL_GWY_REQ_MSG);
                        header.setLocalHostPresent(_localHostPresent);
                        GetGatewayListRequest request = new GetGatewayListRequest(header, host,_usePrivateGateways);
                        session = new SocketSession("-1",host, _socketConfiguration, useSSL);
                        Runnable runnable = session.sendRecieveAsync(future, request);
                        _service.submit(runnable);
                        GetGatewayListReply reply = future.get();
                        session.close();

                        if(reply == null)
                            continue;

                        GatewayList replyGwList = reply.gatewayList();
                        if(replyGwList == null)
                            continue;

                        for(final Gateway gw: replyGwList)
                             _gatewayList.add(gw);
                    }
                    catch(java.io.IOException ioe) {
                        _logger.warn("Connection closed by server.",ioe);
                        openSessionException = ioe;
                    }
                    catch(Exception e)
                    {
                        _logger.warn(e.getMessage());
                        openSessionException = e;
                    }
                    finally {
                        if(session != null && !session.isClosed()) session.close();
                    }
	            }
                _logger.info("Initialized: GatewayList: " + _gatewayList);
	            return;
            }

            // Reached only when no host returned a list in this pass; the last recorded exception
            // becomes the cause.
            if(retries == MAX_LOAD_INITIAL_GATEWAYS_RETRIES)
            {
                String msg = "loadInitialGatewayList() Failed to connect to StateServer after " +
                        retries + " retries of every gateway. No configured gateways available.";
                _logger.error(msg);
                if(openSessionException != null) throw new MessagingException(msg,openSessionException);
                throw new MessagingException(msg);
            }

            _logger.warn("loadInitialGatewayList() Couldn't connect to StateServer after trying " +
                    "every gateway. Retrying after 500 ms.");
            try {
                Thread.sleep(500);
                retries++;
            }
            catch (InterruptedException ie)
            {
                throw new MessagingException(ie.getMessage(),ie);
            }
        }
    }

    /**
     * Blocking refresh on the caller's thread. It stops at the first active gateway that returns a
     * list, and rebuilds pools only if one did. Only IOException moves on to the next gateway;
     * other exceptions clear the in-progress flag and reach the caller.
     */
    public void refreshGatewayListSync() throws MessagingException {
        // Set first so that concurrent refreshGatewayListAsync calls return early while this one
        // runs.
        _gatewayListUpdateInProgress = true;
        boolean gatewayListRefreshed = false;
        MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_REPL_GWY_REQ_MSG);
        // Tries active gateways in list order and stops at the first reply that carries a list. If
        // none succeeds, the pools are left untouched.
        for(final Gateway gw : _gatewayList.getAllActiveGateways()) {
            SocketSession session = null;
            try {
                GetGatewayListRequest request = new GetGatewayListRequest(header, gw.address(), _usePrivateGateways);
                session = new SocketSession("-1", gw.address(), _socketConfiguration, _useSecure);
                GetGatewayListReply reply = session.sendRecieveSync(request);

                GatewayList latest = reply.gatewayList();
                if (latest == null) continue;

                // Gateways absent from the reply are marked inactive. Any reply carrying a list
                // counts as a refresh, whatever this call returns.
                gatewayListRefreshed = _gatewayList.markInactiveExcept(latest.getAllGateways());
                // Closed and nulled here so that finally does not close it a second time.
                session.close();
                session = null;
                gatewayListRefreshed = true;
                break;
            } catch (IOException ioe) {
                _logger.warn("Connection closed by server.");
                continue;
            } catch (MessagingException | RuntimeException e) {
                _gatewayListUpdateInProgress = false;
                throw e;
            } finally {
                if(session != null) session.close();
            }
        }
        // refreshSocketsPerGateway also clears the in-progress flag in its finally block.
        if(gatewayListRefreshed)
        {
            refreshSocketsPerGateway();
        }
        _gatewayListUpdateInProgress = false;
    }

    public boolean isLocalHostPresent() {
        return _localHostPresent;
    }

    public int getNumHosts() {
        return _gatewayList.size();
    }

    /**
     * Never returns null. It returns an empty list when the mapping is unavailable, when no
     * gateway is local, or when the local address owns no partitions. Otherwise it returns a copy,
     * which callers may change.
     */
    public List<Integer> getLocalPartitions() {
        HashMap<InetAddress,Set<Integer>> mapping = _gatewayList.getHostToPartitionMapping(false);
        if(mapping == null)
        {
            // Mapping was out-of-date; refresh should be initiated asynchronously.
            refreshGatewayListAsync("glp");
            return new LinkedList<>();
        }

        if(_localServerAddress == null) return new LinkedList<>();

        Set<Integer> localPartitions = mapping.getOrDefault(_localServerAddress.getAddress(),null);
        if (localPartitions == null) return new LinkedList<>();

        return new LinkedList<Integer>(localPartitions);
    }

    public List<Gateway> getActiveGateways() {
        return _gatewayList.getAllActiveGateways();
    }

    /**
     * Claims the in-progress flag with a check before and after taking the write lock, so
     * concurrent async callers schedule at most one refresh between them. The lock also orders the
     * claim against a running pool rebuild. caller only appears in log lines.
     */
    public void refreshGatewayListAsync(String caller) {

        if(_gatewayListUpdateInProgress) {
            _logger.info("[Initiator:" + caller + "] Gateway list refresh in progress(0).");
            return;
        }
        long stamp = GATEWAY_LOCK.writeLock();
        try {
            if(_gatewayListUpdateInProgress) {
                _logger.info("[Initiator:" + caller + "] Gateway list refresh in progress(1).");
                return;
            }

            _gatewayListUpdateInProgress = true;
            _logger.info("[Initiator:" + caller + "] Refreshing gateway list.");
        }
        finally { GATEWAY_LOCK.unlockWrite(stamp); }

        // GatewayRefresher completes this future. exceptionally turns a failure into a normal null
        // result, so the pool rebuild and handler stages below run whether or not the list was
        // re-read. The rebuild's finally clears the in-progress flag, which lets the next async
        // refresh start.
        CompletableFuture<Void> future = new CompletableFuture<Void>();
        future
            .exceptionally(ex -> { _logger.error(ex.getMessage()); return null; })
            .thenRunAsync(() -> {
                try {
                    refreshSocketsPerGateway();
                }
                catch(MessagingException me) { _logger.warn(Arrays.toString(me.getStackTrace())); }
            },_service)
            .thenRunAsync(() -> {
                _logger.info("Refreshing gateway reliant handlers.");
                // Handlers are told only when a mapping comes back; a null mapping skips them
                // until the next refresh.
                HashMap<InetAddress, Set<Integer>> mapping = _gatewayList.getHostToPartitionMapping(true);

                if (mapping != null) {
                    for (GatewayReliantHandler grh : _gatewayReliantHandlers) {
                        grh.gatewaysRefreshed(this);
                    }
                    _logger.info("Gateway reliant handlers refreshed.");
                }
            }, _service);
        // The refresher runs on the same single thread, so the chained stages queue up behind it.
        _service.submit(new GatewayRefresher(future));
    }

    /**
     * Re-reads the gateway list and partition ownership without holding GATEWAY_LOCK. It completes
     * _future normally if any gateway answered with a list, and exceptionally otherwise. Unlike
     * the sync path, it queries every active gateway instead of stopping at the first, so the last
     * successful reply sets the final state.
     */
    private class GatewayRefresher implements Runnable {

        final CompletableFuture<Void> _future;

        GatewayRefresher(CompletableFuture<Void> future)
        {
            _future = future;
        }

        public void run()
        {
            boolean gatewaysRefreshed = false;
            // One header serves every request in both passes.
            MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_REPL_GWY_REQ_MSG);
            for(final Gateway gw : _gatewayList.getAllActiveGateways()) {
                SocketSession session = null;
                try {
                    _logger.trace("Attempting to refresh gateways from " + gw);
                    GetGatewayListRequest request = new GetGatewayListRequest(header, gw.address(), _usePrivateGateways);
                    session = new SocketSession("-1", gw.address(), _socketConfiguration, _useSecure);
                    GetGatewayListReply reply = session.sendRecieveSync(request);

                    if (reply == null) continue;

                    GatewayList latest = reply.gatewayList();
                    if (latest == null) continue;


                    // Mark active/inactive first, then set the partition mapping.
                    _gatewayList.markInactiveExcept(latest.getAllGateways());
                    _logger.trace("Latest: " + latest.toString());
                    _logger.trace("_gatewayList: " + _gatewayList);
                    // Rebuilds partition ownership from each reported gateway's bitmap. Int chunk
                    // k covers partitions 32k to 32k+31, least significant bit first. For example,
                    // a chunk at index 1 with value 0b101 maps partitions 32 and 34 to that
                    // gateway.
                    for (Gateway active : latest) {
                        int[] partitionMap = active.partitionMap();
                        for (int chunkIndex = 0; chunkIndex < partitionMap.length; chunkIndex++) {
                            int chunk = partitionMap[chunkIndex];
                            int bitIndex = 0;
                            // >>> shifts in zeros, so a chunk with its top bit set still reaches
                            // zero and the loop ends after at most 32 steps.
                            while (chunk != 0) {
                                if ((chunk & 0x1) != 0) {
                                    if (bitIndex >= 32) break;
                                    int partitionNumber = chunkIndex * 32 + bitIndex;
                                    // Looks the gateway up in _gatewayList by address instead of
                                    // using the reply's object.
                                    _gatewayList.set(partitionNumber, _gatewayList.get(active.address()));
                                }
                                bitIndex++;
                                chunk >>>= 1;
                            }
                        }
                    }
                    _logger.info("gwr-r: " + _gatewayList.toString());
                    gatewaysRefreshed = true;
                } catch(java.io.IOException ioe) {
                    _logger.warn("Connection closed by server.",ioe);
                } catch(MessagingException me) {
                    _logger.warn("Couldn't refresh gateways (1)",me);
                } catch(Exception e) {
                    _logger.error("Couldn't refresh gateways (2)",e);
                } finally {
                    if(session != null) session.close();
                    session = null;
                }
            }
            // Fallback pass over every known gateway, including inactive ones, used only when no
            // active gateway answered. Here the reply's active gateways, not all of its gateways,
            // decide what stays active.
            if(!gatewaysRefreshed)
            {
                _logger.info("Couldn't refresh gateway list; using exhaustive list.");
                for(final Gateway gw : _gatewayList.getAllGateways()) {
                    SocketSession session = null;
                    try {
                        _logger.info("Attempting to refresh gateways from " + gw);
                        GetGatewayListRequest request = new GetGatewayListRequest(header, gw.address(), _usePrivateGateways);
                        session = new SocketSession("-1", gw.address(), _socketConfiguration, _useSecure);
                        GetGatewayListReply reply = session.sendRecieveSync(request);

                        if (reply == null) continue;

                        GatewayList latest = reply.gatewayList();
                        if (latest == null) continue;

                        // Mark active/inactive first, then set the partition mapping.
                        _gatewayList.markInactiveExcept(latest.getAllActiveGatewaysAsSet());
                        _logger.info("Latest: " + latest.toString());
                        _logger.info("_gatewayList: " + _gatewayList);
                        for (Gateway active : latest) {
                            int[] partitionMap = active.partitionMap();
                            for (int chunkIndex = 0; chunkIndex < partitionMap.length; chunkIndex++) {
                                int chunk = partitionMap[chunkIndex];
                                int bitIndex = 0;
                                while (chunk != 0) {
                                    if ((chunk & 0x1) != 0) {
                                        if (bitIndex >= 32) break;
                                        int partitionNumber = chunkIndex * 32 + bitIndex;
                                        _gatewayList.set(partitionNumber, _gatewayList.get(active.address()));
                                    }
                                    bitIndex++;
                                    chunk >>>= 1;
                                }
                            }
                        }
                        _logger.info(_gatewayList.toString());
                        gatewaysRefreshed = true;
                    } catch (IOException ioe) {
                        _logger.warn("Connection closed by server.",ioe);
                    } catch (MessagingException me) {
                        _logger.warn("Couldn't refresh gateways (1)", me);
                    } catch (Exception e) {
                        _logger.error("Couldn't refresh gateways (2)", e);
                    } finally {
                        if (session != null) session.close();
                        session = null;
                    }
                }
            }
            if(gatewaysRefreshed)
            {
                _logger.info("Gateway list refreshed (1).");
                _future.complete(null);
            }
            else
            {
                _logger.info("Couldn't connect to any gateways. Retrying.");
                // The exceptionally stage logs this failure, and the pool rebuild still runs
                // afterwards.
                _future.completeExceptionally(new IOException("Could not connect to any configured gateways."));
            }
        }
    }

    /**
     * Rebuilds every gateway's pool under the write lock. Closed sessions are dropped, active
     * gateways are topped up to _maxServerConnections, and inactive ones lose their pool and use
     * count. A gateway first seen through a refresh gets a zero use count here, which
     * createSocketsForGateway needs before it creates sessions.
     */
    private void refreshSocketsPerGateway() throws MessagingException {
        _logger.trace("Attempting to refresh sockets...");

        // The write lock holds off acquire, release and free while pools are rebuilt. Those
        // methods take the read lock at once when it is free, and otherwise wait for it.
        long stamp = GATEWAY_LOCK.writeLock();
        try
        {
            _logger.trace("Performing refresh.");
            for(final Gateway gw : _gatewayList)
            {
                if(!_socketUseCountPerGateway.containsKey(gw))
                    _socketUseCountPerGateway.put(gw,new AtomicInteger(0));

                if(gw.isActive())
                {
                    cleanupSockets(gw);
                    createSocketsForGateway(gw);
                    continue;
                }
                // Inactive gateways only get their sockets closed
                cleanupSockets(gw);
            }
        }
        finally {
            // Cleared even on failure, so a failed rebuild does not block later async refreshes.
            _gatewayListUpdateInProgress = false;
            GATEWAY_LOCK.unlockWrite(stamp);
            _logger.trace("Full gateway and socket connection refresh complete.");
        }
    }

    /**
     * For an inactive gateway, closes and forgets everything. For an active one, it only discards
     * sessions already closed, such as those handed back by free.
     */
    private void cleanupSockets(Gateway gw)
    {
        _logger.trace("Cleaning up existing socket connections for " + gw.toString());
        if(!gw.isActive())
        {
            ArrayBlockingQueue<SocketSession> toClose = _socketsPerGateway.remove(gw);
            if(toClose != null) {
                for(SocketSession session : toClose )
                    session.close();
            }
            // Sanity check
            _socketsPerGateway.remove(gw);
            _socketUseCountPerGateway.remove(gw);
            _logger.trace("Cleaned up sockets for inactive gateway: " + gw + " " + SocketSession.getSocketSessionCount());
            return;
        }

        // Removed while being filtered and put back only if something is left. An active gateway
        // holding only closed sessions therefore has no map entry until createSocketsForGateway
        // adds one.
        ArrayBlockingQueue<SocketSession> existingPool = _socketsPerGateway.remove(gw);
        if(existingPool != null) {
            List<SocketSession> toRemove = new LinkedList<>();
            for (final SocketSession session : existingPool) {
                if(session.isClosed()) {
                    toRemove.add(session);
                    continue;
                }
                // Checked again because free marks gateways inactive without holding the lock, so
                // the flag can change during this loop.
                if(!gw.isActive())
                {
                    session.close();
                    toRemove.add(session);
                }
            }
            existingPool.removeAll(toRemove);
            if (!existingPool.isEmpty())
                _socketsPerGateway.put(gw, existingPool);

            if(_socketUseCountPerGateway.get(gw) != null) {
                _logger.trace("Cleaned up existing socket connections for " + gw.toString() + " in use: "
                        + _socketUseCountPerGateway.get(gw).get() + " pool size: " + existingPool.size());
            }
            else {
                _logger.trace("Cleaned up existing socket connections for " + gw.toString() +
                    " pool size: " + existingPool.size());
            }
        }
        else {
            if(_socketUseCountPerGateway.get(gw) != null)
                _logger.trace("Cleaned up existing socket connections for " + gw.toString() + " in use: "
                        + _socketUseCountPerGateway.get(gw).get());
            else {
                _logger.trace("Cleaned up existing socket connections for " + gw.toString());
            }
        }
    }

    /**
     * Tops up the pool so that idle plus in-use sessions reach _maxServerConnections. Example:
     * with a limit of 8, 3 idle and 2 handed out, 3 new sessions are opened. A connect failure
     * marks the gateway inactive and stops creating more, keeping any already created.
     */
    private void createSocketsForGateway(Gateway gw)
    {
        if(!gw.isActive())
        {
            return; // Don't recreate sockets to killed hosts
        }

        ArrayBlockingQueue<SocketSession> existingPool = _socketsPerGateway.get(gw);
        int numSocketCreated = 0;

        ArrayBlockingQueue<SocketSession> gwPool = existingPool != null ? existingPool : new ArrayBlockingQueue<>(_maxServerConnections);

        int existingPoolSize = existingPool != null ? existingPool.size() : 0;

        if(_socketUseCountPerGateway.get(gw) != null)
        {
            existingPoolSize += _socketUseCountPerGateway.get(gw).get();

            for(int i = 0; i < _maxServerConnections - existingPoolSize; i++)
            {
                try {
                    // Session ids are the loop index as a string, so they restart at 0 on each
                    // top-up.
                    gwPool.add(new SocketSession(i + "", gw.address(),_socketConfiguration, _useSecure));
                    numSocketCreated++;
                }
                catch(IOException ioe)
                {
                    _logger.warn("Exception occurred while refreshing sockets.",ioe);
                    _gatewayList.markInactive(gw);
                    break;
                }
            }

            // An empty pool is stored only while sessions are in use, so they go back into it;
            // otherwise acquire finds no entry for this gateway and returns no session.
            if(!gwPool.isEmpty() || existingPoolSize > 0)
                _socketsPerGateway.put(gw, gwPool);

            if(numSocketCreated > 0)
                _logger.info("Created " + numSocketCreated +" sockets for " + gw.toString());
        }
        else
        {
            // With no use-count entry nothing is created; hash codes are traced to compare this
            // gateway against the list's entries.
            for(final Gateway agw : _gatewayList)
            {
                _logger.trace("AGW: " + agw.hashCode() + " gw: " + gw.hashCode());
            }
        }
    }

    /**
     * Example: 8 connections per gateway and 3 gateways give 8 * 3 * 2 = 48.
     */
    public int getMaxSubmitRequests() {
        return  _maxServerConnections * _gatewayList.size() * 2;
    }

    /**
     * Stamps the request header with the local-host and ignore-app-id settings, then lets
     * _gatewayList.get(header) pick the gateway. Returns (null, null) when no active gateway or
     * pool exists, and (gw, null) when no idle session came within 100 ms. Returns (gw, session)
     * on success, and null if interrupted while waiting. A non-null session must go back through
     * release or free.
     */
    public <T extends Reply> Pair<Gateway,SocketSession> acquire(Request<T> request) {
        if (_gatewayList == null) throw new IllegalStateException("gatewayList is null.");

        ArrayBlockingQueue<SocketSession> gwPool = null;

        // A stamp validated at once means the read lock was free and is now held. Otherwise the
        // lookup waits on the read lock until any socket refresh ends.
        long stamp = GATEWAY_LOCK.tryReadLock();
        try {
            // tryReadLock returns 0 when a writer holds the lock, and validate(0) is false. This
            // branch therefore runs only with the read lock held, and finally releases it by that
            // nonzero stamp.
            if(GATEWAY_LOCK.validate(stamp)) {
                MessageHeader header = request.header();
                header.setLocalHostPresent(_localHostPresent);
                header.getSossObjKey().setIgnoreKeyAppId(_clientConfiguration.getIgnoreAppId());
                header.getKey1().setIgnoreKeyAppId(_clientConfiguration.getIgnoreAppId());
                header.getKey2().setIgnoreKeyAppId(_clientConfiguration.getIgnoreAppId());
                Gateway gw = _gatewayList.get(header);
                if (gw == null || !gw.isActive()) return new Pair(null,null);
                gwPool = _socketsPerGateway.get(gw);
                if (gwPool == null) return new Pair(null,null);

                // A non-blocking poll comes first, then a wait of up to 100 ms. The wait keeps the
                // read lock, so a pending pool rebuild waits as well.
                SocketSession session = gwPool.poll();
                if (session == null) {
                    session = gwPool.poll(100, TimeUnit.MILLISECONDS);
                }
                if (session == null) {
                    return new Pair(gw,null);
                }
                Pair ret = new Pair(gw, session);
                // Counted only after a session is handed out, matching the decrement in release
                // and free.
                AtomicInteger inUse = _socketUseCountPerGateway.get(gw);
                if(inUse != null) {
                    inUse.incrementAndGet();
                }
                return ret;
            }
            else
            {
                // Slow path: blocks until the rebuild's write lock is released, then does one 100
                // ms timed poll without the quick try first.
                long rlStamp = GATEWAY_LOCK.readLock();
                try
                {
                    MessageHeader header = request.header();
                    header.setLocalHostPresent(_localHostPresent);
                    header.getSossObjKey().setIgnoreKeyAppId(_clientConfiguration.getIgnoreAppId());
                    header.getKey1().setIgnoreKeyAppId(_clientConfiguration.getIgnoreAppId());
                    header.getKey2().setIgnoreKeyAppId(_clientConfiguration.getIgnoreAppId());
                    Gateway gw = _gatewayList.get(request.header());
                    if (gw == null || !gw.isActive()) return new Pair(null,null);
                    gwPool = _socketsPerGateway.get(gw);
                    if (gwPool == null) return new Pair(null,null);

                    SocketSession session = gwPool.poll(100, TimeUnit.MILLISECONDS);

                    if (session == null) {
                        return new Pair(gw,null);
                    }
                    Pair ret = new Pair(gw, session);
                    AtomicInteger inUse = _socketUseCountPerGateway.get(gw);
                    if(inUse != null) {
                        inUse.incrementAndGet();
                    }
                    return ret;
                }
                finally {
                    GATEWAY_LOCK.unlockRead(rlStamp);
                }
            }
        }
        catch(InterruptedException ie){ return null; }
        finally {
            // A zero stamp means the slow path ran and has already released its own read lock.
            if(stamp != 0L) GATEWAY_LOCK.unlockRead(stamp);
        }
    }

    /**
     * Picks the gateway by host address, mapping a loopback address to the local server's address.
     * Unlike the request overload, every failure here returns a plain null, including having no
     * idle session.
     */
    public <T extends Reply> Pair<Gateway,SocketSession> acquire(InetAddress eventHandlingAddress){
        _logger.trace("Acquiring gatewaypair");
        if (_gatewayList == null) throw new IllegalStateException("gatewayList is null.");

        ArrayBlockingQueue<SocketSession> gwPool = null;

        long stamp = GATEWAY_LOCK.tryReadLock();
        try {
            _logger.trace("validating stamp");
            if(GATEWAY_LOCK.validate(stamp)) {
                _logger.trace("optimistic read complete");
                Gateway gw = null;
                if(eventHandlingAddress.isLoopbackAddress()) {
                    gw = _gatewayList.get(_localServerAddress);
                }
                else {
                    gw = _gatewayList.get(eventHandlingAddress);
                }

                if (gw == null || !gw.isActive()) return null;

                _logger.trace("retrieved gateway: " + gw.address());

                gwPool = _socketsPerGateway.get(gw);
                if (gwPool == null) return null;

                SocketSession session = gwPool.poll();
                if (session == null) {
                    session = gwPool.poll(100, TimeUnit.MILLISECONDS);
                }
                if (session == null) {
                    return null;
                }
                Pair ret = new Pair(gw, session);
                AtomicInteger inUse = _socketUseCountPerGateway.get(gw);
                if(inUse != null) {
                    inUse.incrementAndGet();
                }
                return ret;
            }
            else
            {
                _logger.trace("couldn't optimistically read, acquiring read lock");
                long rlStamp = GATEWAY_LOCK.readLock();
                try
                {
                    _logger.trace("lock acquired");
                    Gateway gw = null;
                    if(eventHandlingAddress.isLoopbackAddress()) {
                        gw = _gatewayList.get(_localServerAddress);
                    }
                    else {
                        gw = _gatewayList.get(eventHandlingAddress);
                    }
                    if (gw == null || !gw.isActive()) return null;
                    _logger.trace("retrieved gateway: " + gw.address());
                    gwPool = _socketsPerGateway.get(gw);
                    if (gwPool == null) return null;

                    SocketSession session = gwPool.poll();
                    if (session == null) {
                        session = gwPool.poll(100, TimeUnit.MILLISECONDS);
                    }
                    if (session == null) {
                        return null;
                    }
                    Pair ret = new Pair(gw, session);
                    AtomicInteger inUse = _socketUseCountPerGateway.get(gw);
                    if(inUse != null) {
                        inUse.incrementAndGet();
                    }
                    return ret;
                }
                finally {
                    GATEWAY_LOCK.unlockRead(rlStamp);
                }
            }
        }
        catch(InterruptedException ie){ return null; }
        finally {
            if(stamp != 0L) GATEWAY_LOCK.unlockRead(stamp);
        }
    }

    /**
     * Same as the InetAddress overload, but it matches on the full socket address and has no
     * loopback mapping.
     */
    public <T extends Reply> Pair<Gateway,SocketSession> acquire(InetSocketAddress eventHandlingAddress){
       _logger.trace("Acquiring gatewaypair");
        if (_gatewayList == null) throw new IllegalStateException("gatewayList is null.");

        ArrayBlockingQueue<SocketSession> gwPool = null;

        long stamp = GATEWAY_LOCK.tryReadLock();
        try {
            _logger.trace("validating stamp");
            if(GATEWAY_LOCK.validate(stamp)) {
                _logger.trace("optimistic read complete");
                Gateway gw = _gatewayList.get(eventHandlingAddress);
                if (gw == null || !gw.isActive()) return null;
                _logger.trace("retrieved gateway: " + gw.address());
                gwPool = _socketsPerGateway.get(gw);
                if (gwPool == null) return null;

                SocketSession session = gwPool.poll();
                if (session == null) {
                    session = gwPool.poll(100, TimeUnit.MILLISECONDS);
                }
                if (session == null) {
                    return null;
                }
                Pair ret = new Pair(gw, session);
                AtomicInteger inUse = _socketUseCountPerGateway.get(gw);
                if(inUse != null) {
                    inUse.incrementAndGet();
                }
                return ret;
            }
            else
            {
                _logger.trace("couldn't optimistically read, acquiring read lock");
                long rlStamp = GATEWAY_LOCK.readLock();
                try
                {
                    _logger.trace("lock acquired");
                    Gateway gw = _gatewayList.get(eventHandlingAddress);
                    if (gw == null || !gw.isActive()) return null;
                    _logger.trace("retrieved gateway: " + gw.address());
                    gwPool = _socketsPerGateway.get(gw);
                    if (gwPool == null) return null;

                    SocketSession session = gwPool.poll();
                    if (session == null) {
                        session = gwPool.poll(100, TimeUnit.MILLISECONDS);
                    }
                    if (session == null) {
                        return null;
                    }
                    Pair ret = new Pair(gw, session);
                    AtomicInteger inUse = _socketUseCountPerGateway.get(gw);
                    if(inUse != null) {
                        inUse.incrementAndGet();
                    }
                    return ret;
                }
                finally {
                    GATEWAY_LOCK.unlockRead(rlStamp);
                }
            }
        }
        catch(InterruptedException ie){ return null; }
        finally {
            if(stamp != 0L) GATEWAY_LOCK.unlockRead(stamp);
        }
    }

    /**
     * Returns a session to its gateway's pool and lowers the use count. If the gateway no longer
     * has a pool, as after cleanup of an inactive gateway, the session is closed instead. The read
     * lock keeps this from interleaving with a pool rebuild.
     */
    public void release(Pair<Gateway,SocketSession> gwSocketPair) {
        long stamp = GATEWAY_LOCK.tryReadLock();
        if(GATEWAY_LOCK.validate(stamp))
        {
            ArrayBlockingQueue<SocketSession> gwPool = _socketsPerGateway.get(gwSocketPair.getValue0());
            if(gwPool == null) {
                gwSocketPair.getValue1().close();
            }
            else {
                gwPool.offer(gwSocketPair.getValue1());
                _socketsPerGateway.put(gwSocketPair.getValue0(), gwPool);
            }
            AtomicInteger useCount = _socketUseCountPerGateway.get(gwSocketPair.getValue0());
            if(useCount != null) {
                useCount.decrementAndGet();
            }
            GATEWAY_LOCK.unlockRead(stamp);
            return;
        }
        else
        {
            long rlStamp = GATEWAY_LOCK.readLock();
            try
            {
                ArrayBlockingQueue<SocketSession> gwPool = _socketsPerGateway.get(gwSocketPair.getValue0());
                if(gwPool == null) {
                    gwSocketPair.getValue1().close();
                }
                else {
                    gwPool.offer(gwSocketPair.getValue1());
                    _socketsPerGateway.put(gwSocketPair.getValue0(), gwPool);
                }
                AtomicInteger useCount = _socketUseCountPerGateway.get(gwSocketPair.getValue0());
                if(useCount != null) {
                    useCount.decrementAndGet();
                }
            }
            finally {
                GATEWAY_LOCK.unlockRead(rlStamp);
            }
        }
    }

    /**
     * Marks the gateway inactive and closes the session. When the read lock is free at once the
     * closed session still goes back into an existing pool, and cleanupSockets discards closed
     * sessions on the next refresh. The use count is lowered as in release.
     */
    public void free(Pair<Gateway,SocketSession> gwSocketPair)
    {
        // Marked inactive before any lock is taken; the next rebuild then closes this gateway's
        // pool and drops its use count.
        _gatewayList.markInactive(gwSocketPair.getValue0());
        gwSocketPair.getValue1().close();
        _logger.info("gatewaylist after setting to false: " + _gatewayList);

        long stamp = GATEWAY_LOCK.tryReadLock();
        if(GATEWAY_LOCK.validate(stamp))
        {
            ArrayBlockingQueue<SocketSession> gwPool = _socketsPerGateway.get(gwSocketPair.getValue0());
            if(gwPool != null) {
                gwPool.offer(gwSocketPair.getValue1());
                _socketsPerGateway.put(gwSocketPair.getValue0(),gwPool);
            }
            AtomicInteger useCount = _socketUseCountPerGateway.get(gwSocketPair.getValue0());
            if(useCount != null) {
                useCount.decrementAndGet();
            }
            GATEWAY_LOCK.unlockRead(stamp);
        }
        else
        {
            long rlStamp = GATEWAY_LOCK.readLock();
            try
            {
                ArrayBlockingQueue<SocketSession> gwPool = _socketsPerGateway.get(gwSocketPair.getValue0());
                if(gwPool == null) {
                   gwSocketPair.getValue1().close();
                }
                else {
                    gwPool.offer(gwSocketPair.getValue1());
                    _socketsPerGateway.put(gwSocketPair.getValue0(),gwPool);
                }
                AtomicInteger useCount = _socketUseCountPerGateway.get(gwSocketPair.getValue0());
                if(useCount != null) {
                    useCount.decrementAndGet();
                }
            }
            finally {
                GATEWAY_LOCK.unlockRead(rlStamp);
            }
        }
    }

    /**
     * Closes the idle pooled sessions, drops the pools and the gateway list, and interrupts the
     * refresh thread with shutdownNow. Afterwards acquire throws IllegalStateException.
     */
    public void freeAll()
    {
        for(ArrayBlockingQueue<SocketSession> sessions: _socketsPerGateway.values())
        {
            for(SocketSession session : sessions) {
                session.close();
                session = null;
            }
            sessions = null;
        }
        _socketsPerGateway = null;
        _gatewayList = null;
        _service.shutdownNow();
    }

    /**
     * Picks the address for async connections, preferring the local server, then a previously
     * chosen active gateway, then an active local gateway, then any active gateway.
     * Sets {@code _asyncHostGateway} when a gateway is chosen from the gateway list.
     * @return a socket address for async connections, or null if unable to find a gateway.
     */
    private InetSocketAddress getAsyncConnectAddress() {
        // A local client always uses the local server when one was found at startup.
        if (_localHostPresent && _localServerAddress != null) return _localServerAddress;
        if (_asyncHostGateway != null && _asyncHostGateway.isActive()) return _asyncHostGateway.address();

        // Otherwise searches the list, first for an active gateway on a local interface. A local
        // client that finds none gets null instead of a remote host.
        final Gateway[] allGateways = _gatewayList.getAllGateways();
        if (allGateways.length > 0) {
            int hash = 0;
            final Set<InetAddress> localInterfaces = NetUtils.getLocalInterfaces();

            // Try to find a local gateway
            for (final Gateway gw : allGateways) {
                if (localInterfaces.contains(gw.address().getAddress()) && gw.isActive()) {
                    _asyncHostGateway = gw;
                    return gw.address();
                }
            }

            /* If there was a local gateway and it wasn't found,
             * fail rather than connecting to a remote host.
             */
            if (_localHostPresent) return null;

            // Use local interfaces to generate a start index.
            for (final InetAddress addr : localInterfaces) {
                // XOR of the local address hashes gives a start index that stays the same for a
                // given set of local interfaces.
                hash ^= addr.hashCode();
            }

            /* We know there aren't any good local gateways.
             * Search for any active gateway.
             */
            final int startAt = (hash & 0x7FFFFFFF) % allGateways.length;
            // Masking with 0x7FFFFFFF keeps the index non-negative. For example, a masked hash of
            // 10 with 4 gateways starts at index 2 and tries 2, 3, 0, 1, taking the first active
            // one.
            for (int i = 0; i < allGateways.length; i++) {
                final Gateway gw = allGateways[(startAt + i) % allGateways.length];
                if (gw.isActive()) {
                    _asyncHostGateway = gw;
                    return gw.address();
                }
            }
        }

        // Couldn't find a gateway
        return null;
    }

    /**
     * Opens a new session to the async address that is not part of any pool. It returns null both
     * when no gateway qualifies and when the connect fails.
     */
    public SocketSession getAsyncEventHandlerSession() {
        final InetSocketAddress address = getAsyncConnectAddress();
        if (address == null) {
            // No active gateways
            return null;
        }

        try {
            _logger.info("Asnyc connect address: "+ address);
            return new SocketSession("PriEventHandler", address, _socketConfiguration, _useSecure);
        } catch (IOException e) {
            _logger.warn("Could not connect to event handling gateway " + address + ". Retrying.", e);
            return null;
        }
    }

    /**
     * A remote client gets an empty array. A local client gets three extra sessions to the primary
     * handler's address, or null if any of them fails to connect.
     */
    public SocketSession[] getAsyncEventHandlerAuxiliarySessions(InetSocketAddress primaryHandlerSocketAddress) {
        if(!_localHostPresent) return new SocketSession[0];

        final SocketSession[] auxHandlers = new SocketSession[3];
        for (int i = 0; i < auxHandlers.length; i++) {
            try {
                auxHandlers[i] = new SocketSession("AuxEventHandler", primaryHandlerSocketAddress, _socketConfiguration, _useSecure);
            } catch (IOException e) {
                // Couldn't connect.
                _logger.warn("Could not connect to event handling gateway. Retrying.", e);
                return null;
            }
        }
        return auxHandlers;
    }

    /**
     * Registered handlers are called on the refresh thread after each async refresh that yields a
     * partition mapping.
     */
    public void registerGatewayReliantHandler(GatewayReliantHandler gatewayReliantHandler)
    {
        _gatewayReliantHandlers.add(gatewayReliantHandler);
    }

}
