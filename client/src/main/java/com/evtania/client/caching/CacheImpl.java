/*
 * Implements a key-value cache over a grid connection. Each public operation encodes its key into
 * an ObjectKey, builds one request (put, read, remove, lock, query, invoke or clear), submits it
 * either synchronously or as a future, and wraps the reply's status in a CacheResponse. Writes go
 * through putRequest, write and toWriteResponse, and reads go through readReply, read and
 * toReadResponse. These shared paths also keep an optional client-side cache of values and version
 * tokens in step with what the grid reported. A plain read uses a client cache entry only while it
 * is younger than the coherency interval and newer than the last clear; otherwise the entry's
 * version is sent so the grid can skip resending an unchanged value. Optimistic operations that
 * the requests cannot express directly are built from a locking read, a version comparison and
 * then an unlock or a locked write. Construction registers the app name and, when given, remote
 * store names, retrying the latter.
 */
package com.evtania.client.caching;

import com.evtania.client.GridConnection;
import com.evtania.client.caching.query.Filter;
import com.evtania.client.caching.query.Taggable;
import com.evtania.client.caching.util.AppNameFactory;
import com.evtania.client.caching.util.RemoteStoreNameFactory;
import com.evtania.client.messaging.MessagingException;
import com.evtania.client.messaging.Reply;
import com.evtania.client.messaging.Request;
import com.evtania.client.messaging.messages.AcquireOrRefreshLockReply;
import com.evtania.client.messaging.messages.AcquireOrRefreshLockRequest;
import com.evtania.client.messaging.messages.Blob;
import com.evtania.client.messaging.messages.ClearCacheReply;
import com.evtania.client.messaging.messages.ClearCacheRequest;
import com.evtania.client.messaging.messages.IndexPropertyManager;
import com.evtania.client.messaging.messages.InvokeConfiguration;
import com.evtania.client.messaging.messages.InvokeReply;
import com.evtania.client.messaging.messages.InvokeRequest;
import com.evtania.client.messaging.messages.PutObjectReply;
import com.evtania.client.messaging.messages.PutObjectRequest;
import com.evtania.client.messaging.messages.PutObjectRequestBuilder;
import com.evtania.client.messaging.messages.QueryContext;
import com.evtania.client.messaging.messages.QueryReply;
import com.evtania.client.messaging.messages.QueryRequest;
import com.evtania.client.messaging.messages.ReadMetadataReply;
import com.evtania.client.messaging.messages.ReadMetadataRequest;
import com.evtania.client.messaging.messages.ReadObjectReply;
import com.evtania.client.messaging.messages.ReadObjectRequest;
import com.evtania.client.messaging.messages.RemoveObjectReply;
import com.evtania.client.messaging.messages.RemoveObjectRequest;
import com.evtania.client.messaging.messages.TagHolder;
import com.evtania.client.messaging.messages.TagMap;
import com.evtania.client.messaging.messages.TypedIndexCollection;
import com.evtania.client.messaging.messages.UnlockObjectReply;
import com.evtania.client.messaging.messages.UnlockObjectRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Cache that CacheBuilder.build() returns. Every setting comes from the builder's getters;
 * each operation sends one of the existing requests through the grid connection and returns the
 * status its reply computes. Statuses are returned, not thrown; a MessagingException is thrown as
 * CacheException.
 */
class CacheImpl<K, V> extends Cache<K, V> {

    /**
     * Only the registration steps run during construction log; every failure of a cache operation
     * is thrown or returned as a status instead.
     */
    private final Logger _logger = LogManager.getLogger(CacheImpl.class.getName());

    // Layout of the remote store descriptor that RemoteStoreNameFactory writes: the store count at
    // byte 8, then one 80-byte, zero-terminated name slot per store from byte 12.
    private static final int REMOTE_STORE_COUNT_OFFSET = 8;
    /**
     * Name i starts at REMOTE_STORE_NAMES_OFFSET + i * REMOTE_STORE_NAME_SLOT, so the third name
     * (i = 2) starts at byte 12 + 160 = 172.
     */
    private static final int REMOTE_STORE_NAMES_OFFSET = 12;
    private static final int REMOTE_STORE_NAME_SLOT = 80;

    /**
     * Held as GridConnectionImpl because getConfiguration, postEvent and singleInvoke are called
     * on it; the constructor casts the builder's connection, so any other GridConnection type
     * fails there with a ClassCastException.
     */
    private final GridConnectionImpl _connection;
    private final String _name;
    /**
     * Derived from the cache name; every ObjectKey, query, clear and invocation this class builds
     * is scoped by it.
     */
    private final int _appId;
    private final KeyEncoder<K> _keyEncoder;
    private final CacheSerializer<V> _serializer;
    private final CacheDeserializer<V> _deserializer;
    private final CreatePolicy _createPolicy;
    private final ReadPolicy _readPolicy;
    /**
     * Null exactly when the options are Disable; every client-cache helper below checks for null,
     * so the rest of the code never tests the options for this.
     */
    private final ClientCache<K, V> _clientCache;
    private final ClientCacheOptions _clientCacheOptions;
    /**
     * A plain read whose entry is younger than this many milliseconds is answered without a
     * request; with 0, even an entry made in the same millisecond is not fresh, so every read goes
     * to the grid.
     */
    private final long _clientCacheCoherencyIntervalMs;
    private final boolean _ignoreKeyAppId;
    /**
     * Counts every read request sent while the grid answers ReadPending, the first included: with
     * 3, up to three requests and two waits; with 1 or less, only the first request is sent.
     */
    private final int _maxReadThroughAttempts;
    private final Duration _readThroughRetryInterval;

    /**
     * These flags are volatile because the enable methods may run on other threads; each request
     * reads them when it is built, so a change applies to requests built afterwards.
     */
    private volatile boolean _readThrough = false;
    private volatile boolean _asyncReadThrough;
    /**
     * Passed into every put and remove request built after it changes; starts false whatever the
     * builder says.
     */
    private volatile boolean _asyncWriteThrough = false;
    // Client cache entries made at or before the last clear() are not used.
    private volatile long _clearedAtMs = 0;

    /**
     * The order of steps matters: _appId must be known before TagMap and registration use it, and
     * _ignoreKeyAppId reads the connection's configuration, so the cast connection comes first.
     */
    CacheImpl(CacheBuilder<K, V> builder) {
        _connection = (GridConnectionImpl) builder.getConnection();
        _name = builder.getName();
        _appId = AppNameFactory.appNameToId(_name);
        _keyEncoder = builder.getKeyEncoder();
        _serializer = builder.getSerializer();
        _deserializer = builder.getDeserializer();
        _createPolicy = builder.getCreatePolicy();
        _readPolicy = builder.getReadPolicy();
        _clientCacheOptions = builder.getClientCacheOptions();
        // Disable wins even when the builder supplies a client cache; otherwise a supplied cache
        // is used as is, and only without one is a ClientCacheImpl made from the builder's size
        // and weigher.
        if (_clientCacheOptions == ClientCacheOptions.Disable) {
            _clientCache = null;
        } else if (builder.getClientCache() != null) {
            _clientCache = builder.getClientCache();
        } else {
            _clientCache = new ClientCacheImpl<>(builder.getClientCacheSize(), builder.getClientCacheWeigher());
        }
        _clientCacheCoherencyIntervalMs = builder.getClientCacheCoherencyIntervalMs();
        _ignoreKeyAppId = _connection.getConfiguration().getIgnoreAppId();
        _asyncReadThrough = builder.useAsyncReadThrough();
        _maxReadThroughAttempts = builder.getMaxReadThroughAttempts();
        _readThroughRetryInterval = builder.getReadThroughRetryInterval();

        // Tags of this app's objects are mapped to bits through this cache's connection.
        TagMap.setConnection(_appId, _connection);
        // Registration failures are logged rather than thrown, so construction completes even when
        // the grid refuses the name.
        registerAppName();
        // A null list counts as empty and empty names are dropped; when nothing remains, no
        // descriptor request is sent at all.
        List<String> remoteStoreNames = builder.getRemoteStoreNames() == null ? List.of()
                : builder.getRemoteStoreNames().stream().filter(name -> !name.isEmpty()).toList();
        if (!remoteStoreNames.isEmpty()) {
            registerRemoteStoreNames(remoteStoreNames, builder.getMaxRegisterRemoteStoreAttempts(),
                    builder.getRegisterRemoteStoreRetryInterval());
        }
    }

    // ---- add, update ----

    @Override
    public CacheResponse<K, V> add(K key, V value) throws CacheException {
        // add fails with the reply's status, not an exception, when the key already exists; the
        // cache's default create policy applies.
        return write(key, value, _createPolicy, null, b -> b.objectMustNotExist(true));
    }

    @Override
    public CacheResponse<K, V> add(K key, V value, List<K> indices) throws CacheException {
        // The index keys become the put's parents, each encoded through toObjectKey exactly like
        // the main key.
        return write(key, value, _createPolicy, indices, b -> b.objectMustNotExist(true));
    }

    @Override
    public CacheResponse<K, V> add(K key, V value, CreatePolicy createPolicy) throws CacheException {
        return write(key, value, createPolicy, null, b -> b.objectMustNotExist(true));
    }

    @Override
    public CacheResponse<K, V> add(K key, V value, CreatePolicy createPolicy, List<K> indices) throws CacheException {
        return write(key, value, createPolicy, indices, b -> b.objectMustNotExist(true));
    }

    @Override
    public CacheResponse<K, V> addAndLock(K key, V value) throws CacheException {
        // lockOnCreate makes the reply carry a lock token, which the response hands back for the
        // locked update, unlock and remove methods.
        return write(key, value, _createPolicy, null, b -> b.objectMustNotExist(true).lockOnCreate(true));
    }

    @Override
    public CacheResponse<K, V> addAndLock(K key, V value, CreatePolicy createPolicy) throws CacheException {
        return write(key, value, createPolicy, null, b -> b.objectMustNotExist(true).lockOnCreate(true));
    }

    @Override
    public CacheResponse<K, V> addOrUpdate(K key, V value) throws CacheException {
        // The identity operator adds no existence condition, so the put either adds the object or
        // replaces it.
        return write(key, value, _createPolicy, null, b -> b);
    }

    @Override
    public CacheResponse<K, V> addOrUpdate(K key, V value, CreatePolicy createPolicy) throws CacheException {
        return write(key, value, createPolicy, null, b -> b);
    }

    @Override
    public CacheResponse<K, V> update(K key, V value) throws CacheException {
        // Unlike add, which falls back to the cache's default, update without a policy argument
        // sends a null create policy.
        return write(key, value, null, null, b -> b.objectMustExist(true));
    }

    @Override
    public CacheResponse<K, V> update(K key, V value, CreatePolicy createPolicy) throws CacheException {
        return write(key, value, createPolicy, null, b -> b.objectMustExist(true));
    }

    @Override
    public CacheResponse<K, V> updateAndRetainLock(K key, V value, LockToken lockToken) throws CacheException {
        // The object must exist and the token must match its lock; the lock stays held after the
        // update, unlike updateAndUnlock.
        return write(key, value, null, null, retainLock(lockToken));
    }

    @Override
    public CacheResponse<K, V> updateAndRetainLock(K key, V value, LockToken lockToken, CreatePolicy createPolicy)
            throws CacheException {
        return write(key, value, createPolicy, null, retainLock(lockToken));
    }

    @Override
    public CacheResponse<K, V> updateAndUnlock(K key, V value, LockToken lockToken) throws CacheException {
        // Update and release happen in one request, so no separate unlock is needed on success.
        return write(key, value, null, null, unlockOnUpdate(lockToken));
    }

    @Override
    public CacheResponse<K, V> updateAndUnlock(K key, V value, LockToken lockToken, CreatePolicy createPolicy)
            throws CacheException {
        return write(key, value, createPolicy, null, unlockOnUpdate(lockToken));
    }

    /**
     * PutObjectRequest sends the expected version only when no policy is attached, so this update
     * goes without a policy and the object keeps the one it has.
     */
    @Override
    public CacheResponse<K, V> updateOptimistic(K key, V value, VersionToken version) throws CacheException {
        // A stale version comes back as a non-written status, and toWriteResponse then drops this
        // key's client cache entry.
        return write(key, value, null, null,
                b -> b.objectMustExist(true).updateIfSameVersion(true).withVersionToken(version));
    }

    /**
     * No request carries both an expected version and a policy, so the version is checked under a
     * lock: a locking read, then an update-and-unlock with the policy when the version matches, or
     * an unlock and ObjectVersionMismatch when it does not.
     */
    @Override
    public CacheResponse<K, V> updateOptimistic(K key, V value, VersionToken version, CreatePolicy createPolicy)
            throws CacheException {
        ObjectKey objectKey = toObjectKey(key);
        ReadObjectReply locked = lockForVersionCheck(objectKey, version);
        // Any other status, such as ObjectNotFound, is returned unchanged and nothing further is
        // sent.
        if (locked.getRequestStatus() != RequestStatus.ObjectRetrievedAndLocked) {
            return new CacheResponseImpl<>(locked.getRequestStatus(), key, null, null, null);
        }
        // Only version numbers are compared: a caller holding version 7 while the grid has 8 gets
        // an unlock followed by ObjectVersionMismatch.
        if (locked.getVersionToken().version() != version.version()) {
            // The unlock's own status is ignored; it only ensures the lock taken for the check is
            // not left held.
            submitSync(new UnlockObjectRequest(objectKey, locked.getLockToken()));
            return new CacheResponseImpl<>(RequestStatus.ObjectVersionMismatch, key, null, null, null);
        }
        // The update must present the lock token just taken, and it releases the lock in the same
        // request.
        CacheResponse<K, V> updated = write(key, value, createPolicy, null, unlockOnUpdate(locked.getLockToken()));
        // ObjectUpdatedAndUnlocked is reported as ObjectUpdated so that the internal lock does not
        // show in the status; other statuses pass through unchanged.
        RequestStatus status = updated.getStatus() == RequestStatus.ObjectUpdatedAndUnlocked
                ? RequestStatus.ObjectUpdated : updated.getStatus();
        // No lock token is returned because the lock was already released.
        return new CacheResponseImpl<>(status, key, updated.getValue(), null, updated.getVersionToken());
    }

    // ---- reads ----

    @Override
    public CacheResponse<K, V> read(K key) throws CacheException {
        // A plain read: no lock, an empty lock token and the cache's default read policy.
        return read(key, _readPolicy, false, LockToken.emptyLockToken());
    }

    @Override
    public CacheResponse<K, V> read(K key, ReadPolicy readPolicy) throws CacheException {
        // A null policy falls back to the cache's default, as in every overload that takes one.
        return read(key, policyOrDefault(readPolicy), false, LockToken.emptyLockToken());
    }

    @Override
    public CacheResponse<K, V> readAndLock(K key) throws CacheException {
        // Locking reads never consult the client cache, so they always reach the grid.
        return read(key, _readPolicy, true, LockToken.emptyLockToken());
    }

    @Override
    public CacheResponse<K, V> readAndLock(K key, ReadPolicy readPolicy) throws CacheException {
        return read(key, policyOrDefault(readPolicy), true, LockToken.emptyLockToken());
    }

    @Override
    public CacheResponse<K, V> readLocked(K key, LockToken lockToken) throws CacheException {
        // The caller's token goes into the request with locking set, and the client cache is again
        // skipped.
        return read(key, _readPolicy, true, lockToken);
    }

    @Override
    public CacheResponse<K, V> readLocked(K key, LockToken lockToken, ReadPolicy readPolicy) throws CacheException {
        return read(key, policyOrDefault(readPolicy), true, lockToken);
    }

    @Override
    public CacheResponse<K, V> readOrAdd(K key, ValueFactory<K, V> factory, ReadPolicy readPolicy)
            throws CacheException {
        // readOrAdd without locking; the factory runs only when the read finds nothing.
        return readOrAdd(key, factory, policyOrDefault(readPolicy), false);
    }

    @Override
    public CacheResponse<K, V> readAndLockOrAdd(K key, ValueFactory<K, V> valueFactory, ReadPolicy readPolicy)
            throws CacheException {
        return readOrAdd(key, valueFactory, policyOrDefault(readPolicy), true);
    }

    // ---- remove, locks, clear ----

    @Override
    public CacheResponse<K, V> remove(K key) throws CacheException {
        // The client cache entry is dropped whatever the remove reports.
        return toRemoveResponse(key, submitSync(new RemoveObjectRequest(toObjectKey(key), _asyncWriteThrough)));
    }

    @Override
    public CacheResponse<K, V> removeLocked(K key, LockToken lockToken) throws CacheException {
        // The lock token must match the object's current lock for the grid to remove it.
        return toRemoveResponse(key,
                submitSync(new RemoveObjectRequest(toObjectKey(key), lockToken, _asyncWriteThrough)));
    }

    /**
     * RemoveObjectRequest carries no version, so the version is checked under a lock: a locking
     * read, then an unlock-and-remove when the version matches, or an unlock and
     * ObjectVersionMismatch when it does not.
     */
    @Override
    public CacheResponse<K, V> removeOptimistic(K key, VersionToken version) throws CacheException {
        ObjectKey objectKey = toObjectKey(key);
        ReadObjectReply locked = lockForVersionCheck(objectKey, version);
        if (locked.getRequestStatus() != RequestStatus.ObjectRetrievedAndLocked) {
            return new CacheResponseImpl<>(locked.getRequestStatus(), key, null, null, null);
        }
        // Example: a caller holding version 4 while the grid has 5 gets the lock released and
        // ObjectVersionMismatch, and the object stays in place.
        if (locked.getVersionToken().version() != version.version()) {
            submitSync(new UnlockObjectRequest(objectKey, locked.getLockToken()));
            return new CacheResponseImpl<>(RequestStatus.ObjectVersionMismatch, key, null, null, null);
        }
        // The lock token from the check is spent here, so the removal goes through the same locked
        // path as removeLocked.
        return removeLocked(key, locked.getLockToken());
    }

    @Override
    public CacheResponse<K, V> lock(K key) throws CacheException {
        // A request without a token acquires a new lock; only the reply's status and token are
        // returned, with no value or version.
        AcquireOrRefreshLockReply reply = submitSync(new AcquireOrRefreshLockRequest(toObjectKey(key)));
        return new CacheResponseImpl<>(reply.getRequestStatus(), key, null, reply.getLockToken(), null);
    }

    @Override
    public CacheResponse<K, V> refreshLock(K key, LockToken lockToken) throws CacheException {
        // With a token, the same request type refreshes the existing lock instead of acquiring
        // one.
        AcquireOrRefreshLockReply reply = submitSync(new AcquireOrRefreshLockRequest(toObjectKey(key), lockToken));
        return new CacheResponseImpl<>(reply.getRequestStatus(), key, null, reply.getLockToken(), null);
    }

    @Override
    public CacheResponse<K, V> unlock(K key, LockToken lockToken) throws CacheException {
        UnlockObjectReply reply = submitSync(new UnlockObjectRequest(toObjectKey(key), lockToken));
        return new CacheResponseImpl<>(reply.getRequestStatus(), key, null, reply.getLockToken(), null);
    }

    @Override
    public CacheResponse<K, V> clear() throws CacheException {
        // The grid clears the cache by app id, so every object of this cache is cleared, not only
        // those this client wrote.
        ClearCacheReply reply = submitSync(new ClearCacheRequest(_appId));
        // Set after the reply whatever its status; client cache entries are not purged but ignored
        // from now on. Example: with a clear at 1000 ms, an entry stamped 1000 is skipped and one
        // stamped 1001 is used.
        _clearedAtMs = System.currentTimeMillis();
        return new CacheResponseImpl<>(reply.getRequestStatus(), null, null, null, null);
    }

    @Override
    public CacheResponse<K, CachedObjectMetadata<K>> getMetadata(K key) throws CacheException {
        // Metadata reads are non-locking, skip read-through and never touch the client cache.
        ReadMetadataReply reply = submitSync(metadataRequest(key));
        return toMetadataResponse(key, reply);
    }

    // ---- queries ----

    @Override
    public <C extends V> Iterable<V> queryObjects(Filter filter, Class<C> c) throws CacheException {
        // The query returns keys only; the keys and this cache are handed to QueryIterable, which
        // produces the values.
        return new QueryIterable<>(this, queryKeyList(filter, c));
    }

    @Override
    public <C extends V> Iterable<K> queryKeys(Filter filter, Class<C> c) throws CacheException {
        // The same mutable key list is returned as the Iterable.
        return queryKeyList(filter, c);
    }

    @Override
    public Iterable<K> retrieveAllKeys() throws CacheException {
        // The boolean selects counting: retrieveAllKeys passes false and reads keys, while
        // queryObjectCount passes true and reads only the number.
        QueryReply reply = submitSync(new QueryRequest(_appId, false));
        List<K> keys = reply.getKeys(_keyEncoder);
        // A reply without keys becomes an empty list, so callers never receive null.
        return keys == null ? new ArrayList<>() : keys;
    }

    @Override
    public int queryObjectCount() throws CacheException {
        QueryReply reply = submitSync(new QueryRequest(_appId, true));
        return reply.getNumKeys();
    }

    // ---- invocations and events ----

    @Override
    public InvokeResponse invoke(String eventName, Duration waitTimeout) throws CacheException {
        // No argument at all: the payload is null.
        return invokeAll(eventName, null, waitTimeout);
    }

    @Override
    public InvokeResponse invoke(String eventName, String jsonArgument, Duration waitTimeout) throws CacheException {
        // The JSON text is sent as its UTF-8 bytes; a null string gives a null payload.
        return invokeAll(eventName, payload(jsonArgument, null), waitTimeout);
    }

    @Override
    public InvokeResponse invoke(String eventName, byte[] argument, Duration waitTimeout) throws CacheException {
        return invokeAll(eventName, argument, waitTimeout);
    }

    @Override
    public InvokeResponse invoke(String eventName, String jsonArgument, byte[] argument, Duration waitTimeout)
            throws CacheException {
        // When both are given, the byte argument wins and the JSON text is not sent; see payload.
        return invokeAll(eventName, payload(jsonArgument, argument), waitTimeout);
    }

    @Override
    public InvokeResponse singleInvoke(K key, String eventName, Duration waitTimeout) throws CacheException {
        return invokeOne(key, eventName, null, waitTimeout);
    }

    @Override
    public InvokeResponse singleInvoke(K key, String eventName, String argument, Duration waitTimeout)
            throws CacheException {
        return invokeOne(key, eventName, payload(argument, null), waitTimeout);
    }

    @Override
    public InvokeResponse singleInvoke(K key, String eventName, byte[] argument, Duration waitTimeout)
            throws CacheException {
        return invokeOne(key, eventName, argument, waitTimeout);
    }

    @Override
    public InvokeResponse singleInvoke(K key, String eventName, String jsonArgument, byte[] argument,
                                       Duration waitTimeout) throws CacheException {
        return invokeOne(key, eventName, payload(jsonArgument, argument), waitTimeout);
    }

    @Override
    public InvokeResponse postEvent(K key, String eventName, byte[] argument, Duration waitTimeout)
            throws CacheException {
        // A null timeout becomes zero here; the object key is encoded just as for reads and
        // writes.
        return _connection.postEvent(_appId, 0, toObjectKey(key), eventName, argument, timeoutOrZero(waitTimeout));
    }

    @Override
    public InvokeResponse postEvent(K key, String eventName, String jsonArgument, byte[] argument,
                                    Duration waitTimeout) throws CacheException {
        // The same payload rule as invoke applies: the bytes win over the JSON text.
        return _connection.postEvent(_appId, 0, toObjectKey(key), eventName, payload(jsonArgument, argument),
                timeoutOrZero(waitTimeout));
    }

    // ---- async variants ----

    @Override
    public CompletableFuture<CacheResponse<K, V>> addAsync(K key, V value) throws CacheException {
        // Serialization and request building run on the calling thread, so serializer errors are
        // thrown directly; only errors after submission arrive through the future.
        return writeAsync(key, value, _createPolicy, b -> b.objectMustNotExist(true));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> addAsync(K key, V value, CreatePolicy createPolicy)
            throws CacheException {
        return writeAsync(key, value, createPolicy, b -> b.objectMustNotExist(true));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> addAndLockAsync(K key, V value) throws CacheException {
        return writeAsync(key, value, _createPolicy, b -> b.objectMustNotExist(true).lockOnCreate(true));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> addAndLockAsync(K key, V value, CreatePolicy createPolicy)
            throws CacheException {
        return writeAsync(key, value, createPolicy, b -> b.objectMustNotExist(true).lockOnCreate(true));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> addOrUpdateAsync(K key, V value) throws CacheException {
        // The async writes take no index list and always send the put without parents.
        return writeAsync(key, value, _createPolicy, b -> b);
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> addOrUpdateAsync(K key, V value, CreatePolicy createPolicy)
            throws CacheException {
        return writeAsync(key, value, createPolicy, b -> b);
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> updateAsync(K key, V value) throws CacheException {
        return writeAsync(key, value, null, b -> b.objectMustExist(true));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> updateAsync(K key, V value, CreatePolicy createPolicy)
            throws CacheException {
        return writeAsync(key, value, createPolicy, b -> b.objectMustExist(true));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> updateAndRetainLockAsync(K key, V value, LockToken lockToken)
            throws CacheException {
        return writeAsync(key, value, null, retainLock(lockToken));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> updateAndRetainLockAsync(K key, V value, LockToken lockToken,
                                                                           CreatePolicy createPolicy)
            throws CacheException {
        return writeAsync(key, value, createPolicy, retainLock(lockToken));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> updateAndUnlockAsync(K key, V value, LockToken lockToken)
            throws CacheException {
        return writeAsync(key, value, null, unlockOnUpdate(lockToken));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> updateAndUnlockAsync(K key, V value, LockToken lockToken,
                                                                       CreatePolicy createPolicy)
            throws CacheException {
        return writeAsync(key, value, createPolicy, unlockOnUpdate(lockToken));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> readAsync(K key) throws CacheException {
        return readAsync(key, _readPolicy, false, LockToken.emptyLockToken());
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> readAsync(K key, ReadPolicy readPolicy) throws CacheException {
        return readAsync(key, policyOrDefault(readPolicy), false, LockToken.emptyLockToken());
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> readAndLockAsync(K key) throws CacheException {
        return readAsync(key, _readPolicy, true, LockToken.emptyLockToken());
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> readAndLockAsync(K key, ReadPolicy readPolicy)
            throws CacheException {
        return readAsync(key, policyOrDefault(readPolicy), true, LockToken.emptyLockToken());
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> readLockedAsync(K key, LockToken lockToken) throws CacheException {
        return readAsync(key, _readPolicy, true, lockToken);
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> readLockedAsync(K key, LockToken lockToken, ReadPolicy readPolicy)
            throws CacheException {
        return readAsync(key, policyOrDefault(readPolicy), true, lockToken);
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> readOrAddAsync(K key, ValueFactory<K, V> factory,
                                                                 ReadPolicy readPolicy) throws CacheException {
        return readOrAddAsync(key, factory, policyOrDefault(readPolicy), false);
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> readAndLockOrAddAsync(K key, ValueFactory<K, V> factory,
                                                                        ReadPolicy readPolicy) throws CacheException {
        return readOrAddAsync(key, factory, policyOrDefault(readPolicy), true);
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> removeAsync(K key) throws CacheException {
        // The client cache entry is dropped when the reply arrives, on the thread that completes
        // the future.
        return submitAsync(new RemoveObjectRequest(toObjectKey(key), _asyncWriteThrough))
                .thenApply(reply -> toRemoveResponse(key, reply));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> removeLockedAsync(K key, LockToken lockToken)
            throws CacheException {
        return submitAsync(new RemoveObjectRequest(toObjectKey(key), lockToken, _asyncWriteThrough))
                .thenApply(reply -> toRemoveResponse(key, reply));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> lockAsync(K key) throws CacheException {
        // Lock replies map to the same response shape as in lock: a status and a token, with no
        // value.
        return submitAsync(new AcquireOrRefreshLockRequest(toObjectKey(key))).thenApply(reply ->
                new CacheResponseImpl<>(reply.getRequestStatus(), key, null, reply.getLockToken(), null));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> refreshLockAsync(K key, LockToken lockToken)
            throws CacheException {
        return submitAsync(new AcquireOrRefreshLockRequest(toObjectKey(key), lockToken)).thenApply(reply ->
                new CacheResponseImpl<>(reply.getRequestStatus(), key, null, reply.getLockToken(), null));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> unlockAsync(K key, LockToken lockToken) throws CacheException {
        return submitAsync(new UnlockObjectRequest(toObjectKey(key), lockToken)).thenApply(reply ->
                new CacheResponseImpl<>(reply.getRequestStatus(), key, null, reply.getLockToken(), null));
    }

    @Override
    public CompletableFuture<CacheResponse<K, V>> clearAsync() throws CacheException {
        // Runs on the completing thread; only a failed future leaves _clearedAtMs unchanged.
        return submitAsync(new ClearCacheRequest(_appId)).thenApply(reply -> {
            // Like clear, the timestamp is taken after the reply arrives.
            _clearedAtMs = System.currentTimeMillis();
            return new CacheResponseImpl<>(reply.getRequestStatus(), null, null, null, null);
        });
    }

    @Override
    public CompletableFuture<CacheResponse<K, CachedObjectMetadata<K>>> getMetadataAsync(K key)
            throws CacheException {
        // The metadata request is built on the calling thread and decoded when the reply arrives.
        return submitAsync(metadataRequest(key)).thenApply(reply -> toMetadataResponse(key, reply));
    }

    // ---- settings ----

    @Override
    public CreatePolicy createPolicy() {
        return _createPolicy;
    }

    @Override
    public CacheDeserializer<V> cacheValueDeserializer() {
        return _deserializer;
    }

    @Override
    public CacheSerializer<V> cacheValueSerializer() {
        return _serializer;
    }

    @Override
    public int getAppId() {
        return _appId;
    }

    @Override
    public KeyEncoder<K> getKeyEncoder() {
        return _keyEncoder;
    }

    @Override
    public void enableAsyncWriteThrough(boolean asyncWriteThrough) {
        // Takes effect for put and remove requests built after this call; requests already sent
        // are unaffected.
        _asyncWriteThrough = asyncWriteThrough;
    }

    @Override
    public void enableAsyncReadThrough(boolean asyncReadThrough) {
        // Overrides the builder's setting for reads built after this call, retries of a pending
        // read included.
        _asyncReadThrough = asyncReadThrough;
    }

    @Override
    public void enableReadThrough(boolean readThrough) {
        // Read-through starts off for every cache and is enabled only through this setter.
        _readThrough = readThrough;
    }

    @Override
    public GridConnection getGridConnection() {
        return _connection;
    }

    // ---- internals: requests ----

    private interface CacheCall<T> {
        /**
         * Like a Supplier but allowed to throw CacheException, so that unchecked can wrap calls
         * made inside future stages.
         */
        T call() throws CacheException;
    }

    // Runs a call inside a future stage, where a CacheException can only travel as the cause.
    private static <T> T unchecked(CacheCall<T> call) {
        try {
            // Used in thenApply and thenCompose stages, which cannot throw checked exceptions.
            return call.call();
        } catch (CacheException e) {
            // A CompletionException thrown in a stage becomes the future's failure as is, so join
            // throws it and get throws an ExecutionException, both with the CacheException as the
            // cause.
            throw new CompletionException(e);
        }
    }

    private <T extends Reply> T submitSync(Request<T> request) throws CacheException {
        try {
            // Only MessagingException is converted; other exceptions from the connection propagate
            // unchanged.
            return _connection.submitRequestSync(request);
        } catch (MessagingException e) {
            throw new CacheException(e);
        }
    }

    private <T extends Reply> CompletableFuture<T> submitAsync(Request<T> request) throws CacheException {
        try {
            // Only failures while submitting are thrown here; anything after submission arrives
            // through the returned future.
            return _connection.submitRequestAsync(request);
        } catch (MessagingException e) {
            throw new CacheException(e);
        }
    }

    private ObjectKey toObjectKey(K key) {
        // Every key in this class is built here, so the same key always yields the same ObjectKey
        // across reads, writes, locks and invocations.
        return new ObjectKey(_appId, _keyEncoder.encode(key), true, false, _ignoreKeyAppId);
    }

    private ReadPolicy policyOrDefault(ReadPolicy readPolicy) {
        return readPolicy == null ? _readPolicy : readPolicy;
    }

    private static Duration timeoutOrZero(Duration timeout) {
        return timeout == null ? Duration.ZERO : timeout;
    }

    // The invoke and event payload: the byte argument, or else the UTF-8 bytes of the string.
    private static byte[] payload(String text, byte[] argument) {
        // Example: ("{}", bytes) gives bytes, ("{}", null) gives the two UTF-8 bytes of "{}", and
        // (null, null) gives null.
        if (argument != null) {
            return argument;
        }
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    private static UnaryOperator<PutObjectRequestBuilder> retainLock(LockToken lockToken) {
        // The object must exist and be locked under this token; the lock stays held after the put.
        return b -> b.objectMustExist(true).updateLockedObject(true).withLockToken(lockToken);
    }

    private static UnaryOperator<PutObjectRequestBuilder> unlockOnUpdate(LockToken lockToken) {
        // As retainLock, plus unlockOnUpdate, so the same put also releases the lock.
        return b -> b.objectMustExist(true).updateLockedObject(true).unlockOnUpdate(true).withLockToken(lockToken);
    }

    private void registerAppName() {
        // AppNameFactory records registered ids, so a second cache with the same name sends
        // nothing.
        if (AppNameFactory.isAppIdRegistered(_appId)) {
            return;
        }
        try {
            // Sent directly rather than through submitSync, so that a failure is logged instead of
            // failing construction; the reply's status is not checked.
            _connection.submitRequestSync(AppNameFactory.registerAppName(_name));
        } catch (MessagingException e) {
            _logger.warn("Could not register the cache name " + _name + ".", e);
        }
    }

    /**
     * Creates the app's remote store descriptor, or, when it exists, adds these names to the ones it
     * holds under a lock. A locked or vanished descriptor is retried at the builder's interval.
     */
    private void registerRemoteStoreNames(List<String> names, int maxAttempts, Duration retryInterval) {
        // Each attempt first tries to create the descriptor; only an existing descriptor leads to
        // the read, merge and update steps.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                PutObjectReply created = _connection.submitRequestSync(
                        RemoteStoreNameFactory.createRemoteStoreDescriptor(_appId, names));
                // A new descriptor already holds all the given names, so registration is complete.
                if (created.getRequestStatus() == RequestStatus.ObjectAdded) {
                    return;
                }
                if (created.getRequestStatus() == RequestStatus.ObjectExists) {
                    ReadObjectReply locked = _connection.submitRequestSync(
                            RemoteStoreNameFactory.readAndLockRemoteStoreDescriptor(_appId));
                    // A descriptor that is not returned locked, for example because another client
                    // holds its lock, falls through to the wait and the next attempt.
                    if (locked.getRequestStatus() == RequestStatus.ObjectRetrievedAndLocked) {
                        byte[] descriptor = locked.value();
                        List<String> merged = mergeRemoteStoreNames(descriptor, names);
                        PutObjectReply updated = _connection.submitRequestSync(RemoteStoreNameFactory
                                .updateRemoteStores(_appId, merged, descriptor, locked.getLockToken()));
                        // Any other update status also leads to another attempt, which starts
                        // again from the create request.
                        if (updated.getRequestStatus() == RequestStatus.ObjectUpdatedAndUnlocked) {
                            return;
                        }
                    }
                }
            } catch (MessagingException e) {
                _logger.warn("Could not register remote store names for " + _name + ".", e);
            }
            // The wait follows every unsuccessful attempt, whether the failure was a status or a
            // MessagingException.
            try {
                Thread.sleep(retryInterval.toMillis());
            } catch (InterruptedException e) {
                // The interrupt flag is restored and retrying stops, which leads to the error log
                // below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Reached only when no attempt succeeded or the wait was interrupted; with maxAttempts of
        // 0 or less, no request is sent before it.
        _logger.error("Remote store names for " + _name + " were not registered.");
    }

    // The names the descriptor holds, followed by those of the given names it does not hold.
    private static List<String> mergeRemoteStoreNames(byte[] descriptor, List<String> names) {
        List<String> merged = new ArrayList<>();
        // The count is read little-endian at its fixed offset; each name is then read from its
        // slot.
        int count = ByteBuffer.wrap(descriptor).order(ByteOrder.LITTLE_ENDIAN).getInt(REMOTE_STORE_COUNT_OFFSET);
        for (int i = 0; i < count; i++) {
            int start = REMOTE_STORE_NAMES_OFFSET + i * REMOTE_STORE_NAME_SLOT;
            int end = start;
            // A name ends at its first zero byte, at the end of its slot or at the end of the
            // array, whichever comes first, so an unterminated name takes the whole slot.
            while (end < start + REMOTE_STORE_NAME_SLOT && end < descriptor.length && descriptor[end] != 0) {
                end++;
            }
            merged.add(new String(descriptor, start, end - start, StandardCharsets.UTF_8));
        }
        // Existing names keep their order and new ones are appended once each: a descriptor
        // holding ["a", "b"] plus given ["b", "c", "c"] gives ["a", "b", "c"].
        for (String name : names) {
            if (!merged.contains(name)) {
                merged.add(name);
            }
        }
        return merged;
    }

    // ---- internals: writes ----

    private PutObjectRequest putRequest(K key, V value, byte[] serialized, CreatePolicy policy, List<K> parents,
                                        UnaryOperator<PutObjectRequestBuilder> options) throws CacheException {
        // The serialized bytes come from the caller so that write can reuse them for the client
        // cache size and the DeepCopy entry; the property spec is computed from the unserialized
        // value.
        PutObjectRequestBuilder builder = new PutObjectRequestBuilder(toObjectKey(key), serialized)
                .withCreatePolicy(policy)
                .withPropertySpec(propertySpec(value))
                .withAsyncWriteThrough(_asyncWriteThrough);
        // Null or empty parents set no parents at all.
        if (parents != null && !parents.isEmpty()) {
            List<ObjectKey> parentKeys = new ArrayList<>();
            for (K parent : parents) {
                parentKeys.add(toObjectKey(parent));
            }
            builder.withParents(parentKeys);
        }
        // The operation's options are applied after the shared settings, so each method adds only
        // its own conditions and tokens.
        return options.apply(builder).build();
    }

    private CacheResponse<K, V> write(K key, V value, CreatePolicy policy, List<K> parents,
                                      UnaryOperator<PutObjectRequestBuilder> options) throws CacheException {
        // Serializing once means the same bytes are sent and later reused by toWriteResponse.
        byte[] serialized = serializeForSave(value);
        PutObjectReply reply = submitSync(putRequest(key, value, serialized, policy, parents, options));
        return toWriteResponse(key, value, serialized, reply);
    }

    private CompletableFuture<CacheResponse<K, V>> writeAsync(K key, V value, CreatePolicy policy,
                                                              UnaryOperator<PutObjectRequestBuilder> options)
            throws CacheException {
        byte[] serialized = serializeForSave(value);
        return submitAsync(putRequest(key, value, serialized, policy, null, options))
                .thenApply(reply -> unchecked(() -> toWriteResponse(key, value, serialized, reply)));
    }

    private CacheResponse<K, V> toWriteResponse(K key, V value, byte[] serialized, PutObjectReply reply)
            throws CacheException {
        RequestStatus status = reply.getRequestStatus();
        boolean written = isWritten(status);
        // With DeepCopy the entry gets a fresh deserialized copy, so the caller's later changes to
        // value do not reach the client cache.
        if (written) {
            clientCachePut(key, _clientCacheOptions == ClientCacheOptions.DeepCopy
                    ? _deserializer.deserialize(serialized) : value, serialized.length, reply.getVersionToken());
        } else {
            // A failed write drops the entry, so no later read can answer from a copy the grid may
            // no longer match.
            clientCacheRemove(key);
        }
        // The value is echoed only for a written status; the tokens are passed through in every
        // case.
        return new CacheResponseImpl<>(status, key, written ? value : null, reply.getLockToken(),
                reply.getVersionToken());
    }

    private static boolean isWritten(RequestStatus status) {
        // Every other status, including ObjectExists and ObjectVersionMismatch, counts as not
        // written.
        switch (status) {
            case Success:
            case ObjectAdded:
            case ObjectAddedAndLocked:
            case ObjectUpdated:
            case ObjectUpdatedAndLockRetained:
            case ObjectUpdatedAndUnlocked:
                return true;
            default:
                return false;
        }
    }

    // Links a Taggable object's tags to this cache's app before the object is serialized.
    private byte[] serializeForSave(V value) throws CacheException {
        if (value instanceof Taggable) {
            TagHolder tags = ((Taggable) value).getTags();
            // A Taggable value without tags is serialized as is.
            if (tags != null) {
                tags.onSave(_appId);
            }
        }
        return _serializer.serialize(value);
    }

    // The properties blob of an object whose class has @CacheObjectAttribute members, else null.
    private byte[] propertySpec(V value) throws CacheException {
        // A null value has no properties, and the structure check is skipped.
        if (value == null) {
            return null;
        }
        QueryContext.verifyIndexStructure(value);
        TypedIndexCollection properties;
        try {
            // Any failure while extracting properties is rethrown with the value's class name.
            properties = IndexPropertyManager.getInstance(value.getClass()).getIndexedProperties(value);
        } catch (Exception e) {
            throw new CacheException("Could not get the indexed properties of " + value.getClass().getName(), e);
        }
        // A class with no indexed properties sends no property spec.
        if (properties == null) {
            return null;
        }
        Blob blob = new Blob(properties);
        blob.setup();
        // The buffer is sized exactly to the blob and uses the platform's byte order, so the whole
        // array is returned without trimming.
        ByteBuffer buffer = ByteBuffer.allocate(blob.size()).order(ByteOrder.nativeOrder());
        blob.serialize(buffer);
        return buffer.array();
    }

    private CacheResponse<K, V> toRemoveResponse(K key, RemoveObjectReply reply) {
        // Removed whatever the status, so even a failed removal makes the next read go to the
        // grid.
        clientCacheRemove(key);
        return new CacheResponseImpl<>(reply.getRequestStatus(), key, null, null, null);
    }

    // ---- internals: reads ----

    private ReadObjectRequest readRequest(ObjectKey objectKey, LockToken lockToken, VersionToken versionToken,
                                          boolean locking, ReadPolicy policy) {
        // The read-through flags are sampled when each request is built, so every retry uses the
        // current settings.
        return new ReadObjectRequest(objectKey, lockToken, versionToken, locking, _readThrough, _asyncReadThrough,
                policy);
    }

    // Sends a read, and again at the builder's interval while a read-through answers ReadPending.
    private ReadObjectReply readReply(ObjectKey objectKey, LockToken lockToken, VersionToken versionToken,
                                      boolean locking, ReadPolicy policy) throws CacheException {
        // Example: with 3 attempts and a 200 ms interval, a read that stays pending sends three
        // requests over about 400 ms and returns the last ReadPending reply.
        ReadObjectReply reply = submitSync(readRequest(objectKey, lockToken, versionToken, locking, policy));
        for (int attempt = 1; reply.getRequestStatus() == RequestStatus.ReadPending
                && attempt < _maxReadThroughAttempts; attempt++) {
            try {
                Thread.sleep(_readThroughRetryInterval.toMillis());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored and the read ends with a CacheException instead
                // of returning a pending reply.
                throw new CacheException("Interrupted while waiting for a read-through.", e);
            }
            reply = submitSync(readRequest(objectKey, lockToken, versionToken, locking, policy));
        }
        return reply;
    }

    private CompletableFuture<ReadObjectReply> readReplyAsync(ObjectKey objectKey, LockToken lockToken,
                                                              VersionToken versionToken, boolean locking,
                                                              ReadPolicy policy, int attempt) throws CacheException {
        return submitAsync(readRequest(objectKey, lockToken, versionToken, locking, policy)).thenCompose(reply -> {
            // Stops on any status but ReadPending, or once attempt reaches the maximum, counting
            // exactly as readReply does.
            if (reply.getRequestStatus() != RequestStatus.ReadPending || attempt >= _maxReadThroughAttempts) {
                return CompletableFuture.completedFuture(reply);
            }
            // The wait runs on CompletableFuture's delayed executor, so no thread is blocked
            // between attempts.
            return CompletableFuture.runAsync(() -> { }, CompletableFuture.delayedExecutor(
                            _readThroughRetryInterval.toMillis(), TimeUnit.MILLISECONDS))
                    .thenCompose(ignored -> unchecked(() ->
                            readReplyAsync(objectKey, lockToken, versionToken, locking, policy, attempt + 1)));
        });
    }

    /**
     * A plain read is served from the client cache while its entry is younger than the coherency
     * interval; otherwise it sends the entry's version, and an unchanged object answered without a
     * value is taken from the entry. Locking reads always go to the grid.
     */
    private CacheResponse<K, V> read(K key, ReadPolicy policy, boolean locking, LockToken lockToken)
            throws CacheException {
        // Locking reads skip the client cache, so they never return a local value and always send
        // a request.
        ClientCacheEntry<K, V> cached = locking ? null : clientCacheGet(key);
        if (isFresh(cached)) {
            return localResponse(cached);
        }
        ObjectKey objectKey = toObjectKey(key);
        // A stale entry's version is sent so the grid can answer without a value when nothing has
        // changed.
        VersionToken version = cached != null ? cached.getVersionToken() : VersionToken.emptyVersionToken();
        ReadObjectReply reply = readReply(objectKey, lockToken, version, locking, policy);
        // A mismatch against the version this client sent is retried once with no version.
        // Example: the entry holds 3 and the grid has 4, so the second read fetches the value of
        // version 4.
        if (version.hasValue() && reply.getRequestStatus() == RequestStatus.ObjectVersionMismatch) {
            reply = readReply(objectKey, lockToken, VersionToken.emptyVersionToken(), locking, policy);
        }
        return toReadResponse(key, cached, reply);
    }

    private CompletableFuture<CacheResponse<K, V>> readAsync(K key, ReadPolicy policy, boolean locking,
                                                             LockToken lockToken) throws CacheException {
        // Mirrors read: a fresh entry completes the future at once, and no request is sent.
        ClientCacheEntry<K, V> cached = locking ? null : clientCacheGet(key);
        if (isFresh(cached)) {
            return CompletableFuture.completedFuture(localResponse(cached));
        }
        ObjectKey objectKey = toObjectKey(key);
        VersionToken version = cached != null ? cached.getVersionToken() : VersionToken.emptyVersionToken();
        // The version retry is chained after any ReadPending retries and restarts its own attempt
        // count at 1.
        return readReplyAsync(objectKey, lockToken, version, locking, policy, 1).thenCompose(reply ->
                        version.hasValue() && reply.getRequestStatus() == RequestStatus.ObjectVersionMismatch
                                ? unchecked(() -> readReplyAsync(objectKey, lockToken,
                                VersionToken.emptyVersionToken(), locking, policy, 1))
                                : CompletableFuture.completedFuture(reply))
                .thenApply(reply -> unchecked(() -> toReadResponse(key, cached, reply)));
    }

    private CacheResponse<K, V> toReadResponse(K key, ClientCacheEntry<K, V> cached, ReadObjectReply reply)
            throws CacheException {
        RequestStatus status = reply.getRequestStatus();
        byte[] body = reply.value();
        V value = null;
        // ObjectAlreadyLocked still yields the value when one is sent, but only retrieved statuses
        // update the client cache.
        boolean retrieved = status == RequestStatus.ObjectRetrieved || status == RequestStatus.ObjectRetrievedAndLocked;
        if (retrieved || status == RequestStatus.ObjectAlreadyLocked) {
            if (body != null && body.length > 0) {
                // With DeepCopy the body is deserialized twice, so the caller's value and the
                // cached value are separate objects.
                value = _deserializer.deserialize(body);
                if (retrieved) {
                    clientCachePut(key, _clientCacheOptions == ClientCacheOptions.DeepCopy
                            ? _deserializer.deserialize(body) : value, body.length, reply.getVersionToken());
                }
            } else if (cached != null && status == RequestStatus.ObjectRetrieved
                    && cached.getVersionToken().version() == reply.getVersionToken().version()) {
                // Unchanged since the entry was made: the grid sent no value.
                value = copyForCaller(cached.getValue());
                // Putting the same entry again renews its timestamp, so reads within the next
                // coherency interval are answered locally.
                clientCachePut(key, cached.getValue(), cached.size(), cached.getVersionToken());
            }
        } else if (status == RequestStatus.ObjectNotFound) {
            // A missing object drops the entry; statuses not handled here leave the client cache
            // unchanged.
            clientCacheRemove(key);
        }
        // The value stays null when no body arrived and no matching entry could stand in for it.
        return new CacheResponseImpl<>(status, key, value, reply.getLockToken(), reply.getVersionToken());
    }

    // Reads the object, or adds the factory's value when it is missing; another client adding it in between
    // is read instead. With locking the read and the add both lock.
    private CacheResponse<K, V> readOrAdd(K key, ValueFactory<K, V> factory, ReadPolicy policy, boolean locking)
            throws CacheException {
        CacheResponse<K, V> read = read(key, policy, locking, LockToken.emptyLockToken());
        // Only ObjectNotFound leads to the factory; any other status, a lock conflict for
        // instance, is returned as is.
        if (read.getStatus() != RequestStatus.ObjectNotFound) {
            return read;
        }
        // The factory's own create policy replaces the one passed to the read.
        ValueFactoryResult<V> created = factory.create(key);
        CacheResponse<K, V> added = locking ? addAndLock(key, created.getValue(), created.getCreatePolicy())
                : add(key, created.getValue(), created.getCreatePolicy());
        // The second read's result is returned whatever its status.
        return added.getStatus() == RequestStatus.ObjectExists
                ? read(key, policy, locking, LockToken.emptyLockToken()) : added;
    }

    private CompletableFuture<CacheResponse<K, V>> readOrAddAsync(K key, ValueFactory<K, V> factory,
                                                                  ReadPolicy policy, boolean locking)
            throws CacheException {
        // The factory runs on the thread that completes the read.
        return readAsync(key, policy, locking, LockToken.emptyLockToken()).thenCompose(read -> {
            if (read.getStatus() != RequestStatus.ObjectNotFound) {
                return CompletableFuture.completedFuture(read);
            }
            ValueFactoryResult<V> created = factory.create(key);
            // unchecked is needed because the async add methods throw CacheException synchronously
            // while building their request.
            return unchecked(() -> locking ? addAndLockAsync(key, created.getValue(), created.getCreatePolicy())
                    : addAsync(key, created.getValue(), created.getCreatePolicy()))
                    .thenCompose(added -> added.getStatus() == RequestStatus.ObjectExists
                            ? unchecked(() -> readAsync(key, policy, locking, LockToken.emptyLockToken()))
                            : CompletableFuture.completedFuture(added));
        });
    }

    // A locking read without read-through, whose reply carries the object's current version. A token without a
    // value is refused before anything is sent.
    private ReadObjectReply lockForVersionCheck(ObjectKey objectKey, VersionToken version) throws CacheException {
        // The check happens before any request is sent, so a bad token never locks the object.
        if (version == null || !version.hasValue()) {
            throw new IllegalArgumentException("version token must not be null.");
        }
        // Read-through is off and no version is sent, so the reply carries the grid's current
        // version for the caller to compare.
        return submitSync(new ReadObjectRequest(objectKey, LockToken.emptyLockToken(),
                VersionToken.emptyVersionToken(), true, false, false, _readPolicy));
    }

    private ReadMetadataRequest metadataRequest(K key) {
        // A non-locking read without read-through, using the cache's default read policy.
        return new ReadMetadataRequest(toObjectKey(key), LockToken.emptyLockToken(),
                VersionToken.emptyVersionToken(), false, false, false, _readPolicy);
    }

    private CacheResponse<K, CachedObjectMetadata<K>> toMetadataResponse(K key, ReadMetadataReply reply) {
        RequestStatus status = reply.getRequestStatus();
        CachedObjectMetadata<K> metadata = null;
        // Metadata is decoded only for retrieved statuses that carry a value; otherwise the
        // response holds null.
        if ((status == RequestStatus.ObjectRetrieved || status == RequestStatus.ObjectRetrievedAndLocked)
                && reply.value() != null) {
            metadata = CachedObjectMetadataImpl.deserialize(_keyEncoder, reply.value());
        }
        return new CacheResponseImpl<>(status, key, metadata, reply.getLockToken(), reply.getVersionToken());
    }

    // ---- internals: client cache ----

    private ClientCacheEntry<K, V> clientCacheGet(K key) {
        if (_clientCache == null) {
            return null;
        }
        // Also hides entries made at or before the last clear, although they stay in the client
        // cache.
        ClientCacheEntry<K, V> entry = _clientCache.get(key);
        // Entries made before the last clear() may hold objects that are gone.
        return entry != null && entry.getTimestamp() > _clearedAtMs ? entry : null;
    }

    private void clientCachePut(K key, V value, int size, VersionToken version) {
        if (_clientCache == null) {
            return;
        }
        // Entries always get an empty lock token; locks are never kept in the client cache.
        _clientCache.put(new ClientCacheEntryImpl<>(key, value, size, version, LockToken.emptyLockToken()));
    }

    private void clientCacheRemove(K key) {
        if (_clientCache != null) {
            _clientCache.remove(key);
        }
    }

    private boolean isFresh(ClientCacheEntry<K, V> entry) {
        // Example: with a 500 ms interval and an entry stamped at 1000, a read at 1499 is local
        // and a read at 1500 goes to the grid.
        return entry != null
                && System.currentTimeMillis() - entry.getTimestamp() < _clientCacheCoherencyIntervalMs;
    }

    private CacheResponse<K, V> localResponse(ClientCacheEntry<K, V> entry) throws CacheException {
        // A local answer always reports ObjectRetrieved and carries no lock.
        return new CacheResponseImpl<>(RequestStatus.ObjectRetrieved, entry.getKey(), copyForCaller(entry.getValue()),
                LockToken.emptyLockToken(), entry.getVersionToken());
    }

    // With DeepCopy the caller gets its own copy of a client cache entry's value.
    private V copyForCaller(V value) throws CacheException {
        if (_clientCacheOptions != ClientCacheOptions.DeepCopy) {
            return value;
        }
        // The copy is a serialize-then-deserialize round trip, paid on every local read under
        // DeepCopy.
        return _deserializer.deserialize(_serializer.serialize(value));
    }

    // ---- internals: queries and invocations ----

    private <C extends V> List<K> queryKeyList(Filter filter, Class<C> c) throws CacheException {
        // The filter is turned into an index query for the class and app id, then sent as a blob;
        // a non-counting request returns keys.
        QueryContext<C> context = new QueryContext<>(c, _appId);
        TypedIndexCollection query = context.generateQuery(filter);
        QueryReply reply = submitSync(new QueryRequest(_appId, new Blob(query), false));
        List<K> keys = reply.getKeys(_keyEncoder);
        // As in retrieveAllKeys, a reply without keys becomes an empty list.
        return keys == null ? new ArrayList<>() : keys;
    }

    /**
     * A parallel invocation over every object of this cache, shaped like
     * GridConnectionImpl.invokeOnce: the result and exception objects are read (and removed) after
     * the reply.
     */
    private InvokeResponse invokeAll(String eventName, byte[] argument, Duration waitTimeout) throws CacheException {
        InvokeConfiguration configuration = new InvokeConfiguration(_appId, eventName, argument,
                timeoutOrZero(waitTimeout), InvokeType.PMI);
        // The configuration is initialized, pre-processed, sent, and post-processed only after
        // both the result and the exception objects have been read.
        configuration.initInvoke();
        configuration.performInvokePreProcessing(_connection);
        InvokeReply reply = submitSync(new InvokeRequest(configuration));
        // Each object is read only when the reply names its key; otherwise that field stays null.
        byte[] result = reply.getResultKey() != null ? readInvokeObject(reply.getResultKey()) : null;
        byte[] errorData = reply.getExceptionsKey() != null ? readInvokeObject(reply.getExceptionsKey()) : null;
        configuration.performInvokePostProcessing(_connection, reply);
        // Status and counts are read from the reply on each call, while the result and error bytes
        // are fixed when the response is made.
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
    }

    private byte[] readInvokeObject(ObjectKey key) throws CacheException {
        // A locking read without read-through that uses ReadPolicyBuilder's default policy rather
        // than this cache's.
        ReadObjectReply reply = submitSync(new ReadObjectRequest(key, LockToken.emptyLockToken(),
                VersionToken.emptyVersionToken(), true, false, false, ReadPolicyBuilder.defaultPolicy()));
        // Any status other than a locked retrieval gives null, so a result key in the reply can
        // still mean a null result object.
        return reply.getRequestStatus() == RequestStatus.ObjectRetrievedAndLocked ? reply.value() : null;
    }

    // GridConnectionImpl.singleInvoke rethrows a MessagingException unchecked; it is a CacheException here.
    private InvokeResponse invokeOne(K key, String eventName, byte[] argument, Duration waitTimeout)
            throws CacheException {
        try {
            // No JSON argument is passed, and the timeout goes through unchanged, null included.
            return _connection.singleInvoke(_appId, toObjectKey(key), eventName, null, argument, waitTimeout);
        } catch (RuntimeException e) {
            // Only a MessagingException cause is converted to a CacheException; every other
            // runtime exception is rethrown as it came.
            if (e.getCause() instanceof MessagingException) {
                throw new CacheException((MessagingException) e.getCause());
            }
            throw e;
        }
    }
}
