/*
 * Wraps a grid messaging service built from a parsed connection string, and uses it to send
 * requests, run invocations and read keys held on local partitions. A caller constructs the
 * object, calls initialize to create the configuration and messaging service, uses the request
 * methods, and finally calls shutdown, which drops the service. The three invocation methods share
 * one path: build an InvokeConfiguration, pre-process it, submit an InvokeRequest synchronously,
 * fetch any result and exception blobs the reply points to with extra synchronous reads,
 * post-process, then wrap everything in an InvokeResponse.
 */
package com.evtania.client.caching;

import com.evtania.client.BootstrapGatewayProvider;
import com.evtania.client.GridConnectException;
import com.evtania.client.GridConnection;
import com.evtania.client.messaging.AsyncEventHandler;
import com.evtania.client.messaging.ClientConfiguration;
import com.evtania.client.messaging.Gateway;
import com.evtania.client.messaging.GridMessagingService;
import com.evtania.client.messaging.MessagingException;
import com.evtania.client.messaging.Reply;
import com.evtania.client.messaging.Request;
import com.evtania.client.messaging.messages.InvokeConfiguration;
import com.evtania.client.messaging.messages.InvokeReply;
import com.evtania.client.messaging.messages.InvokeRequest;
import com.evtania.client.messaging.messages.ReadObjectReply;
import com.evtania.client.messaging.messages.ReadObjectRequest;
import com.evtania.client.messaging.messages.SossKeyList;
import com.evtania.client.util.StringUtils;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides connection functionality that wraps a grid messaging service, exposing
 * the methods required to implement both grid connections and endpoint connections.
 */
public class GridConnectionImpl extends GridConnection {

    /**
     * Named after the parent GridConnection class, so messages are logged under that name rather
     * than this subclass's.
     */
    private Logger _logger = LogManager.getLogger(GridConnection.class.getName());
    /**
     * Set only by initialize and null until then; readLocalKeys and readDigitalTwinStats read its
     * ignore-app-id setting when building requests.
     */
    private ClientConfiguration _configuration;
    /**
     * Null when the one-argument constructor is used; handed unchanged to ClientConfiguration in
     * initialize.
     */
    private final BootstrapGatewayProvider _provider;

    /**
     * Constructor for GridConnectionImpl.
     * Accepts key<separator>value pairs for cache/grid configuration
     * @param connectionString Key-value string for finding/configuring a grid
     */
    public GridConnectionImpl(String connectionString) {
        // Only stores the string; nothing is parsed or connected until initialize runs.
        _connectionString = connectionString;
        _provider = null;
    }

    /**
     * Constructor for GridConnectionImpl with an user implentation of a BootstrapGatewayProvider.
     * Format is the same as ClientConfiguration.
     *
     * @param connectionStringProperties Key-value string for finding/configuring a grid
     * @param provider An user implementation of a BootstrapGatewayProvider.
     */
    public GridConnectionImpl(String connectionStringProperties,
                              BootstrapGatewayProvider provider) {
        _connectionString = connectionStringProperties;
        _provider = provider;
    }

    /**
     * Returns a fresh LinkedList when gateways exist and the shared immutable empty list
     * otherwise, so callers must not add to the empty result.
     */
    @Override
    public List<InetSocketAddress> getActiveGateways() {
        List<Gateway> gwList = _messagingService.getActiveGateways();
        if (!gwList.isEmpty()) {
            List<InetSocketAddress> ret = new LinkedList<>();
            for (Gateway gw : gwList) {
                // Copy each gateway's address into a plain InetSocketAddress
                InetSocketAddress address = new InetSocketAddress(gw.address().getAddress(), gw.address().getPort());
                ret.add(address);
            }
            return ret;
        }
        return Collections.<InetSocketAddress>emptyList();
    }

    /**
     * Must run before any request method, since it creates the messaging service they all use.
     * Parsing happens outside the try block, so only a MessagingException from building the
     * configuration or service is turned into GridConnectException.
     */
    public void initialize() throws GridConnectException {
        HashMap<String, String> kvpConfiguration = StringUtils.parseConnectionString(_connectionString);

        try {
            _configuration = new ClientConfiguration(kvpConfiguration, _provider);
            _messagingService = new GridMessagingService(_configuration);
        } catch (MessagingException e) {
            throw new GridConnectException("Could not connect to ScaleOut StateServer.", e);
        }
    }

    /**
     * After this the service field is null, so the request methods would fail with
     * NullPointerException until initialize runs again; forget(this) is called only after the
     * service is gone.
     */
    public void shutdown() throws GridConnectException {
        // Call shutdown to explicitly destroy listeners and anything else this messaging service was instantiated with
        _messagingService.shutdown();
        _messagingService = null;
        forget(this);
    }

    public AsyncEventHandler acquireAsyncEventHandler() throws GridConnectException {
        return _messagingService.acquireAsyncEventHandler();
    }

    /**
     * Blocks until the grid replies; all blob reads in the invocation methods below go through
     * here.
     */
    public <T extends Reply> T submitRequestSync(Request<T> request) throws MessagingException {
        return _messagingService.sendRequestSync(request);
    }

    public <T extends Reply> CompletableFuture<T> submitRequestAsync(Request<T> request) throws MessagingException {
        return _messagingService.sendRequestAsync(request);
    }

    /**
     * Runs a parallel (PMI) invocation on the named invocation grid with no object key. Result and
     * error blobs are read with shouldDelete set, and only an ObjectRetrievedAndLocked status
     * yields bytes; any other status gives null. A MessagingException is rethrown unchecked as
     * RuntimeException.
     */
    public InvokeResponse invokeOnce(String invokeOperation, String invocationGrid, byte[] param, Duration timeout) {
        // App id used for invoke-once operations
        InvokeConfiguration configuration = new InvokeConfiguration(com.evtania.client.messaging.messages.Constants.MGTI_APPID_INVOKE_ONCE, invokeOperation, invocationGrid, param, timeout, InvokeType.PMI);
        // The configuration is initialized and then pre-processed with this connection before the
        // request is built from it.
        configuration.initInvoke();
        configuration.performInvokePreProcessing(this);

        // Invoke-once does not specify an ObjectKey
        InvokeRequest request = new InvokeRequest(configuration);

        // Submit request and wait for a response synchronously
        try {
            InvokeReply reply = submitRequestSync(request);

            // Handle invoke-specific data access requests that must be made as separate
            // reads. Need to check if these services returned blobs and, if so, retrieve
            // them on the client.
            byte[] result;
            // The reply names a stored result by key instead of carrying its bytes; a null key
            // means there is no result object.
            if (reply.getResultKey() != null) {
                ReadObjectRequest read = new ReadObjectRequest(reply.getResultKey(), LockToken.emptyLockToken(), VersionToken.emptyVersionToken(),
                        true /*shouldDelete*/, false /*isKeyList*/, false /*async*/, ReadPolicyBuilder.defaultPolicy());

                ReadObjectReply readReply = submitRequestSync(read);
                if (readReply.getRequestStatus() == RequestStatus.ObjectRetrievedAndLocked) {
                    result = readReply.value();
                } else {
                    result = null;
                }
            } else {
                result = null;
            }

            byte[] errorData;
            // The same lookup is repeated for exception data the invocation stored.
            if (reply.getExceptionsKey() != null) {
                ReadObjectRequest read = new ReadObjectRequest(reply.getExceptionsKey(), LockToken.emptyLockToken(), VersionToken.emptyVersionToken(),
                        true /*shouldDelete*/, false /*isKeyList*/, false /*async*/, ReadPolicyBuilder.defaultPolicy());

                ReadObjectReply readReply = submitRequestSync(read);
                if (readReply.getRequestStatus() == RequestStatus.ObjectRetrievedAndLocked) {
                    errorData = readReply.value();
                } else {
                    errorData = null;
                }
            } else {
                errorData = null;
            }

            // Post-processing runs only after both blob reads have finished.
            configuration.performInvokePostProcessing(this, reply);

            // Create anonymous inner class to wrap up the reply data.
            return new InvokeResponse() {
                @Override
                public byte[] getErrorData() {
                    return errorData;
                }

                @Override
                public int getFailureCount() {
                    return reply.getNumFailures();
                }

                @Override
                public RequestStatus getRequestStatus() {
                    return reply.getStatus();
                }

                @Override
                public byte[] getResultObject() {
                    return result;
                }

                @Override
                public int getSuccessCount() {
                    return reply.getNumSuccessfull();
                }
            };
        } catch (MessagingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts an event to the object named by objKey with the given app and grid ids. It follows the
     * same read-and-wrap steps as invokeOnce, but reports messaging failures as a checked
     * CacheException.
     */
    public InvokeResponse postEvent(int appId, int igId, ObjectKey objKey,
                                    String eventInfo, byte[] payload, Duration timeout) throws CacheException {
        InvokeConfiguration configuration = new InvokeConfiguration(appId, igId,
                eventInfo, payload, timeout);
        // initPostEvent takes the place of initInvoke, the only setup difference from invokeOnce
        // apart from the object key given to InvokeRequest.
        configuration.initPostEvent();
        configuration.performInvokePreProcessing(this);

        InvokeRequest request = new InvokeRequest(objKey, configuration);

        // Submit request and wait for a response synchronously
        try {
            InvokeReply reply = submitRequestSync(request);

            // Handle invoke-specific data access requests that must be made as separate
            // reads. Need to check if these services returned blobs and, if so, retrieve
            // them on the client.
            byte[] result;
            // As in invokeOnce, the result blob is read with shouldDelete set and only an
            // ObjectRetrievedAndLocked reply yields bytes.
            if (reply.getResultKey() != null) {
                ReadObjectRequest read = new ReadObjectRequest(reply.getResultKey(), LockToken.emptyLockToken(), VersionToken.emptyVersionToken(),
                        true /*shouldDelete*/, false /*isKeyList*/, false /*async*/, ReadPolicyBuilder.defaultPolicy());

                ReadObjectReply readReply = submitRequestSync(read);
                if (readReply.getRequestStatus() == RequestStatus.ObjectRetrievedAndLocked) {
                    result = readReply.value();
                } else {
                    result = null;
                }
            } else {
                result = null;
            }

            byte[] errorData;
            if (reply.getExceptionsKey() != null) {
                ReadObjectRequest read = new ReadObjectRequest(reply.getExceptionsKey(), LockToken.emptyLockToken(), VersionToken.emptyVersionToken(),
                        true /*shouldDelete*/, false /*isKeyList*/, false /*async*/, ReadPolicyBuilder.defaultPolicy());

                ReadObjectReply readReply = submitRequestSync(read);
                // The read locks the blob, as in invokeOnce, so error bytes come back with an
                // ObjectRetrievedAndLocked status; any other status leaves errorData null.
                if (readReply.getRequestStatus() == RequestStatus.ObjectRetrievedAndLocked) {
                    errorData = readReply.value();
                } else {
                    errorData = null;
                }
            } else {
                errorData = null;
            }

            configuration.performInvokePostProcessing(this, reply);

            // Create anonymous inner class to wrap up the reply data.
            return new InvokeResponse() {
                @Override
                public byte[] getErrorData() {
                    return errorData;
                }

                @Override
                public int getFailureCount() {
                    return reply.getNumFailures();
                }

                @Override
                public RequestStatus getRequestStatus() {
                    return reply.getStatus();
                }

                @Override
                public byte[] getResultObject() {
                    return result;
                }

                @Override
                public int getSuccessCount() {
                    return reply.getNumSuccessfull();
                }
            };
        } catch (MessagingException e) {
            throw new CacheException(e);
        }
    }


    /**
     * Invokes an operation on a single object (SMI). A null or empty operation is rejected before
     * any request is sent. Unlike the other invocation methods, blobs are read with shouldDelete
     * false and must come back as ObjectRetrieved.
     */
    public InvokeResponse singleInvoke(int appId, ObjectKey objKey, String invokeOperation, String igName, byte[] serializedParamObject, Duration timeout) throws CacheException {
        // A missing timeout is treated as zero.
        if (timeout == null) {
            timeout = Duration.ZERO;
        }
        if (invokeOperation == null || invokeOperation.isEmpty()){
            throw new IllegalArgumentException("Invoke operation was null or empty.");
        }
        InvokeConfiguration configuration;
        // A null or empty grid name selects the constructor without a grid; a non-empty name such
        // as grid1 is passed through.
        if (igName != null && !igName.isEmpty()) {
            configuration = new InvokeConfiguration(appId, invokeOperation, igName, serializedParamObject, timeout, InvokeType.SMI);
        } else {
            configuration = new InvokeConfiguration(appId, invokeOperation, serializedParamObject, timeout, InvokeType.SMI);
        }
        configuration.initInvoke();
        configuration.performInvokePreProcessing(this);
        InvokeRequest request = new InvokeRequest(objKey, configuration);
        try {
            InvokeReply reply = submitRequestSync(request);
            byte[] result = null;
            // A result key takes priority; only when it is null is the inline result considered.
            // Inline flag set with status InvokeComplete gives the reply's inline bytes, while the
            // flag set with any other status, or the flag clear, leaves result null.
            if (reply.getResultKey() != null) {
                ReadObjectRequest read = new ReadObjectRequest(reply.getResultKey(), LockToken.emptyLockToken(), VersionToken.emptyVersionToken(),
                        false /*shouldDelete*/, false /*isKeyList*/, false /*async*/, ReadPolicyBuilder.defaultPolicy());

                ReadObjectReply readReply = submitRequestSync(read);
                if (readReply.getRequestStatus() == RequestStatus.ObjectRetrieved) {
                    result = readReply.value();
                }
            } else {
                if (reply.isSmiInlineResult()){
                    if (reply.getStatus() == RequestStatus.InvokeComplete){
                        result = reply.getInlineResult();
                    }
                    //result is null
                }
                //result is null
            }

            byte[] errorData;
            // The exception blob read mirrors the result read, including shouldDelete false and
            // the ObjectRetrieved check.
            if (reply.getExceptionsKey() != null) {
                ReadObjectRequest read = new ReadObjectRequest(reply.getExceptionsKey(), LockToken.emptyLockToken(), VersionToken.emptyVersionToken(),
                        false /*shouldDelete*/, false /*isKeyList*/, false /*async*/, ReadPolicyBuilder.defaultPolicy());

                ReadObjectReply readReply = submitRequestSync(read);
                if (readReply.getRequestStatus() == RequestStatus.ObjectRetrieved) {
                    errorData = readReply.value();
                } else {
                    errorData = null;
                }
            } else {
                errorData = null;
            }

            configuration.performInvokePostProcessing(this, reply);

            // Create anonymous inner class to wrap up the reply data.
            byte[] finalResult = result;
            // result is reassigned after its declaration, so it is not effectively final;
            // finalResult is the copy the anonymous class can capture.
            return new InvokeResponse() {
                @Override
                public byte[] getErrorData() {
                    return errorData;
                }

                @Override
                public int getFailureCount() {
                    return reply.getNumFailures();
                }

                @Override
                public RequestStatus getRequestStatus() {
                    return reply.getStatus();
                }

                @Override
                public byte[] getResultObject() {
                    return finalResult;
                }

                @Override
                public int getSuccessCount() {
                    return reply.getNumSuccessfull();
                }
            };
        } catch (MessagingException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Collects the keys held on each local partition, keyed by partition number. All reads are
     * sent asynchronously first and then awaited one by one, so the requests overlap. Partitions
     * with another status are logged and skipped, and partitions with zero keys are left out, so
     * the map may be empty. Any failure while waiting or deserializing aborts the call with a
     * MessagingException, and the remaining futures are not awaited.
     */
    public <K> HashMap<Integer, Iterable<K>> readLocalKeys(int appId, KeyEncoder<K> encoder) throws MessagingException {
        // Use 1024 for now; won't hurt for small sets (1024 buckets) and almost certainly won't hurt larger sets
        HashMap<Integer, Iterable<K>> partitionKeyMapping = new HashMap<>(1024);

        // Fire off requests to read our local keys from all our local partitions
        List<Integer> localParts = _messagingService.getLocalPartitions();
        Map<Integer,CompletableFuture<ReadObjectReply>> futures = new HashMap<>();

        for (Integer partition: localParts) {
            // The last argument is false here, while readDigitalTwinStats passes true to the same
            // constructor.
            ReadObjectRequest request = new ReadObjectRequest(appId, partition, _configuration.getIgnoreAppId(), false);
            futures.put(partition, _messagingService.sendRequestAsync(request));
        }

        // Read through each response, deserialize lists, and set it into our map
        for(Map.Entry<Integer,CompletableFuture<ReadObjectReply>> entry : futures.entrySet()) {
            ReadObjectReply reply = null;
            try {
                // get blocks until that partition replies; its checked exceptions are caught by
                // the catch block below.
                reply = entry.getValue().get();
                if (reply.getRequestStatus() == RequestStatus.ObjectRetrieved) {
                    SossKeyList partitionKeys = SossKeyList.deserialize(reply.value());

                    // A partition with a key count of 0 adds no entry; other key lists are wrapped
                    // together with the encoder.
                    if(partitionKeys.getKeyCount() > 0)
                        partitionKeyMapping.put(entry.getKey(), new TypedKeyList<>(partitionKeys, encoder));
                } else {
                    _logger.info("Local partition contained empty key list; continuing.");
                }
            } catch (Exception e) {
                throw new MessagingException("Error occurred while reading local keys", e);
            }
        }
        return partitionKeyMapping;
    }

    /**
     * Queries local partitions one at a time, synchronously, and returns the bytes from the first
     * one whose reply is ObjectRetrieved. Example: with partitions 3 and 7, if 3 answers
     * ObjectRetrieved its bytes are returned and 7 is never asked. Returns null when no partition
     * matches or there are no local partitions.
     */
    public byte[] readDigitalTwinStats(int appId) throws MessagingException {
        List<Integer> localParts = _messagingService.getLocalPartitions();

        for (Integer partition: localParts) {
            ReadObjectRequest request = new ReadObjectRequest(appId, partition, _configuration.getIgnoreAppId(), true);
            ReadObjectReply reply = _messagingService.sendRequestSync(request);

            if (reply.getRequestStatus() == RequestStatus.ObjectRetrieved) {
                return reply.value();
            }
        }

        return null;
    }

    /**
     * Returns the service's Gateway objects as they are, unlike getActiveGateways, which copies
     * them into socket addresses.
     */
    public List<Gateway> getCurrentGatewayList() {
        return _messagingService.getActiveGateways();
    }

    public int getNumHosts() {
        return _messagingService.getNumHosts();
    }

    /**
     * Null until initialize has succeeded.
     */
    public ClientConfiguration getConfiguration() {
        return _configuration;
    }
}
