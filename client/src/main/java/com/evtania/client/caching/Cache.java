package com.evtania.client.caching;

import com.evtania.client.caching.query.Filter;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * ScaleOut StateServer's Cache Interface.
 *
 * Cache contains the base API for reading and writing keys & values.
 *
 * All APIs are available in a blocking and asynchronous manner.
 *
 * The asynchronous APIs are indicated by
 * simply adding the Async suffix to the API name,
 * for example: addAsync().
 *
 */

public abstract class Cache<K,V> implements ServiceEventHandler<K,V> {

    /**
     * Package-private, so code outside com.evtania.client.caching can neither subclass nor
     * instantiate Cache directly.
     */
    Cache() {
        // making the constructor opaque to the public
    }

    /**
     * Adds a value to the cache given a key.  The key must
     * be unique to the cache, otherwise, CacheException is thrown.
     * @param key The key to create.
     * @param value The value to write to the cache.
     * @return A CacheResponse with the created key.
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> add(K key, V value) throws CacheException;

    /**
     * Adds a value to the cache given a key and indices.
     * The key must be unique to the cache, otherwise,
     * CacheException is thrown.
     * @param key The key to create.
     * @param value The value to write to the cache.
     * @param indices The indices (optional field)
     * @return A CacheResponse with the created key.
     * @see CacheResponse
     */
    public abstract  CacheResponse<K,V> add(K key, V value,List<K> indices) throws CacheException;

    /**
     * Adds a value and acquires the cache lock under the same key.
     * @param key The key to create.
     * @param value The value to write to the cache.
     * @return The response to the CacheResponse request, using a CacheResponse object.
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> addAndLock(K key, V value) throws CacheException;

    /**
     * Adds a value to the cache with the given key if the key does not
     * exist, or updates the value if the key exists.
     * @param key The key to create or update.
     * @param value The value to write to the cache.
     * @return The response to the CacheResponse request, using a CacheResponse object.
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> addOrUpdate(K key, V value) throws CacheException;

    /**
     * Updates a value in the cache with the given key.  If the key
     * does not exist, a CacheException is thrown, otherwise,
     * StatusCode.Success is returned.
     * The lock token associated to the key must be valid,
     * otherwise, the status code: StatusCode.CacheLockFailure is returned.
     * <p>
     * @param key The key to update.
     * @param value The value to write to the cache, which updates the
     *               cache entry associated to the key.
     * @return The response to the CacheResponse request, using a CacheResponse object.
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> update(K key, V value) throws CacheException;

    /**
     * Updates a value and retains the cache lock under the same key.
     * @param key The key to update.
     * @param value The value to write to the cache.
     * @param lockToken The lock token associated to the cache entry.
     * @return The response to the CacheResponse request, using a CacheResponse object.
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> updateAndRetainLock(K key, V value, LockToken lockToken)
            throws CacheException;

    /**
     * Updates a value and releases the cache lock under the same key.
     * @param key The key to update.
     * @param value The value to write to the cache.
     * @param lockToken The lock token associated to the cache entry.
     * @return The response to the CacheResponse request, using a CacheResponse object.
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> updateAndUnlock(K key, V value, LockToken lockToken)
            throws CacheException;

    /**
     * Adds a value to the cache given a key.  The key must
     * be unique to the cache, otherwise, CacheException is thrown.
     * @param key The key to create.
     * @param value The value to write to the cache.
     * @param createPolicy The CreatePolicy options to use for this object.
     * @return A CacheResponse with the created key.
     * @see CacheResponse
     * @see CreatePolicy
     */
    public abstract  CacheResponse<K,V> add(K key, V value, CreatePolicy createPolicy) throws CacheException;

    /**
     * Adds a value to the cache given a key and indices and create policy.
     * The key must be unique to the cache, otherwise,
     * CacheException is thrown.
     * @param key The key to create.
     * @param value The value to write to the cache.
     * @param indices The indices (optional field)
     * @param createPolicy The CreatePolicy options to use for this object.
     * @return A CacheResponse with the created key.
     * @see CacheResponse
     * @see CreatePolicy
     */
    public abstract  CacheResponse<K,V> add(K key, V value,CreatePolicy createPolicy,List<K> indices)
            throws CacheException;

    /**
     * Adds a value and acquires the cache lock under the same key.
     * @param key The key to create.
     * @param value The value to write to the cache.
     * @param createPolicy The CreatePolicy options to use for this object.
     * @return The response to the CacheResponse request, using a CacheResponse object.
     * @see CacheResponse
     * @see CreatePolicy
     */
    public abstract CacheResponse<K,V> addAndLock(K key, V value,CreatePolicy createPolicy)
            throws CacheException;

    /**
     * Adds a value to the cache with the given key if the key does not
     * exist, or updates the value if the key exists.
     * @param key The key to create or update.
     * @param value The value to write to the cache.
     * @param createPolicy The CreatePolicy options to use for this object.
     * @return The response to the CacheResponse request, using a CacheResponse object.
     * @see CacheResponse
     * @see CreatePolicy
     */
    public abstract CacheResponse<K,V> addOrUpdate(K key, V value, CreatePolicy createPolicy)
            throws CacheException;

    /**
     * Updates a value in the cache with the given key.  If the key
     * does not exist, a CacheException is thrown, otherwise,
     * StatusCode.Success is returned.
     * The lock token associated to the key must be valid,
     * otherwise, the status code: StatusCode.CacheLockFailure is returned.
     * The update uses the CreatePolicy's given, allowing a cache
     * entry to be flushed to the server prior to the raising of an event,
     * for example.
     * <p>
     * @param key The key to update.
     * @param value The value to write to the cache, which updates the
     *               cache entry associated to the key.
     * @param createPolicy The CreatePolicy options to use for this object.
     * @return The response to the CacheResponse request, using a CacheResponse object.
     * @see CacheResponse
     * @see CreatePolicy
     */
    public abstract CacheResponse<K,V> update(K key, V value, CreatePolicy createPolicy) throws CacheException;

    /**
     * Performs an optimistic update of a value in the cache, utilizing
     * a VersionToken that was obtained from a previous read operation.
     * The value is only updated if the associated key's version
     * matches the version token.  Thus, this function can be used
     * for optimistic concurrency control (OCC).
     *
     * If the VersionToken does not appear in the server cache, the function returns
     * a status code of: <b>StatusCode.InvalidVersion</b>.
     * <p>
     * @param key The key to update.
     * @param value The value to write to the cache, which updates the
     *               cache entry associated to the key.
     * @param version The VersionToken that was obtained from a prior read operation.
     *                The version token is associated to the
     *                cache entry's version at that time, enabling the cached
     *                value to only be updated if the cached values' version matches
     *                the datum used to perform the read.
     * @return The response to the update operation, and associated data including
     *         the status code.
     * @see VersionToken
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> updateOptimistic(K key, V value, VersionToken version) throws CacheException;

    /**
     * Performs an optimistic update of a value in the cache, utilizing
     * a VersionToken that was obtained from a previous read operation.
     * The value is only updated if the associated key's version
     * matches the version token.  Thus, this function can be used
     * for optimistic concurrency control (OCC).
     *
     * If the VersionToken does not appear in the server cache, the function returns
     * a status code of: <b>StatusCode.InvalidVersion</b>.
     *
     * The update uses the CreatePolicy's given, allowing a cache
     * entry to be flushed to the server prior to the raising of an event,
     * for example.
     * <p>
     * @param key The key to update.
     * @param value The value to write to the cache, which updates the
     *               cache entry associated to the key.
     * @param version The VersionToken that was obtained from a prior read operation.
     *                The version token is associated to the
     *                cache entry's version at that time, enabling the cached
     *                value to only be updated if the cached values' version matches
     *                the datum used to perform the read.
     * @param createPolicy The CreatePolicy options to use for this object.
     * @return The response to the update operation, and associated data including
     *         the status code.
     * @see VersionToken
     * @see CreatePolicy
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> updateOptimistic(K key, V value, VersionToken version,
                                                        CreatePolicy createPolicy) throws CacheException;

    /**
     * Invoke a method flagged with @Event annotation on an object that is in the cache.
     * If the Stateful State's apply() or constructor is decorated with a @Event-annotated method,
     * the event can be invoked using this API. There is no requirement that the method name has the same
     * name as the cached object's class name.  Please note that the,
     * object's class has to be available on the client that calls <b>postEvent</b> API.
     * <p>
     * @param key The key to apply to the event operation.
     * @param eventName The name of the intended @event that should be applied to the key's object.
     * @param argument (optional) The argument for the event being invoked.
     * @param waitTimeout (optional) An optional retry wait timeout value to complete the operation.
     *                    A null value is indication of
     *                    no retry logic.
     * @return a <i><b>InvokeResponse</b></i> object that describes the result of the postEvent() operation.  This API may
     * fail with a <i><b>StateServerConnectionException</b></i> if it detects a repetitive network failure. It is
     * otherwise thread-safe.
     *
     * @see InvokeResponse
     */
    public abstract InvokeResponse postEvent(K key, String eventName,byte[] argument, Duration waitTimeout)
            throws CacheException;

    /**
     * Invoke a method flagged with @Event annotation on an object that is in the cache.
     * If the Stateful State's apply() or constructor is decorated with a @Event-annotated method,
     * the event can be invoked using this API. There is no requirement that the method name has the same
     * name as the cached object's class name.  Please note that the,
     * object's class has to be available on the client that calls <b>postEvent</b> API.
     * <p>
     * @param key The key to apply to the event operation.
     * @param eventName The name of the intended @event that should be applied to the key's object.
     * @param jsonArgument (optional) The json string argument for the event being invoked.
     * @param argument (optional) The argument for the event being invoked.
     * @param waitTimeout (optional) An optional retry wait timeout value to complete the operation.
     *                    A null value is indication of
     *                    no retry logic.
     * @return a <i><b>InvokeResponse</b></i> object that describes the result of the postEvent() operation.  This API may
     * fail with a <i><b>StateServerConnectionException</b></i> if it detects a repetitive network failure. It is
     * otherwise thread-safe.
     *
     * @see InvokeResponse
     */
    public abstract InvokeResponse postEvent(K key, String eventName, String jsonArgument, byte[] argument, Duration waitTimeout)
            throws CacheException;

    /**
     * Updates a value and retains the cache lock under the same key.
     * @param key The key to update.
     * @param value The value to write to the cache.
     * @param lockToken The lock token associated to the cache entry.
     * @param createPolicy The CreatePolicy options to use for this object.
     * @return The response to the CacheResponse request, using a CacheResponse object.
     * @see CacheResponse
     * @see CreatePolicy
     */
    public abstract CacheResponse<K,V> updateAndRetainLock(K key, V value,
                                                           LockToken lockToken, CreatePolicy createPolicy)
            throws CacheException;

    /**
     * Updates a value and releases the cache lock under the same key.
     * @param key The key to update.
     * @param value The value to write to the cache.
     * @param lockToken The lock token associated to the cache entry.
     * @param createPolicy The CreatePolicy options to use for this object.
     * @return The response to the CacheResponse request, using a CacheResponse object.
     * @see CacheResponse
     * @see CreatePolicy
     */
    public abstract CacheResponse<K,V> updateAndUnlock(K key, V value, LockToken lockToken,
                                                       CreatePolicy createPolicy)
            throws CacheException;

    /**
     * Reads a key from the cache.  If the key does not exist,
     *  StatusCode.KeyNotFound is returned in the Response.
     * <p>
     * @param key The key to read from the cache.
     *
     * @return The response to the read operation called with the value read from the
     *         cache being passed.
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> read(K key) throws CacheException;

    /**
     * Reads a key from the cache and acquires the lock for the duration of the reads.
     *  The lock timeout (in seconds) is set globally.
     * <p>
     *
     * @param key The key to read and acquire the lock
     *
     * @return The response to the read operation called with the value read from the
     *         cache being passed.
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> readAndLock(K key) throws CacheException;

    /**
     * Reads a key from the cache using the given lock token.
     * <p>
     * The lock timeout (in seconds) is set globally.
     * The status code and value is returned in the Response.
     *<p>
     * @param key The key to read.
     * @param lockToken The token to check to see if the key is locked.
     * @return The response to the read operation called with the value read from the
     *         cache being passed.
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> readLocked(K key, LockToken lockToken) throws CacheException;

    /**
     * Use the ReadPolicy setting to influence certain behaviors
     * such as read-through and read-refreshahead (if in a BackingStore mode)
     * @param key The key to read.
     * @param readPolicy The ReadPolicy specific behavior for this read.
     * @return The CacheResponse containing the V object read.
     * @see ReadPolicy
     */
    public abstract CacheResponse<K,V> read(K key, ReadPolicy readPolicy) throws CacheException;

    /**
     * Use the ReadPolicy setting to read to acquire the lock.
     * @param key The key to read.
     * @param readPolicy The ReadPolicy specific behavior for this read.
     * @return The CacheResponse containing the V object read.
     * @see ReadPolicy
     */
    public abstract CacheResponse<K,V> readAndLock(K key, ReadPolicy readPolicy) throws CacheException;

    /**
     * Use the ReadPolicy setting to influence certain behaviors
     * such as read-through and read-refreshahead (if in a BackingStore mode)
     * Since the object may be added in a backing store read durin this op
     * ths object's CreatePolicy should be specified up front.
     * @param key The key to read.
     * @param factory The factory that supplies the value if the key is not in the cache.
     * @param readPolicy The ReadPolicy specific behavior for this read.
     * @return The CacheResponse containing the V object read.
     * @see ReadPolicy
     */
    public abstract CacheResponse<K,V> readOrAdd(K key, ValueFactory<K,V> factory, ReadPolicy readPolicy) throws CacheException;

    /**
     * Use the ReadPolicy setting to influence certain behaviors
     * such as read-through and read-refreshahead (if in a BackingStore mode)
     * Since the object may be added in a backing store read durin this op
     * ths object's CreatePolicy should be specified up front.
     * Additionally, the lock is also acquired (assuming read is successful - i.e. backingstores are succesful)
     * @param key The key to read.
     * @param valueFactory The factory that supplies the value if the key is not in the cache.
     * @param readPolicy The ReadPolicy specific behavior for this read.
     * @return The CacheResponse containing the V object read.
     * @see ReadPolicy
     */
    public abstract CacheResponse<K,V> readAndLockOrAdd(K key, ValueFactory<K, V> valueFactory, ReadPolicy readPolicy)
           throws CacheException;

    /**
     * Use the ReadPolicy setting to influence certain behaviors
     * such as read-through and read-refreshahead (if in a BackingStore mode)
     * @param key The key to read.
     * @param lockToken The token to check to see if the key is locked.
     * @param readPolicy The ReadPolicy specific behavior for this read.
     * @return The CacheResponse containing the V object read.
     * @see ReadPolicy
     */
    public abstract CacheResponse<K, V> readLocked(K key, LockToken lockToken, ReadPolicy readPolicy) throws CacheException;

    /**
     * Removes the given key and associated value from the cache.
     * If the key does not exist, the API has no effect, and
     * StatusCode.Success is returned.
     * @param key The key to remove.
     * @return The response to the remove request, using a CacheResponse object.
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> remove(K key) throws CacheException;

    /**
     * Removes the associated value from the Cache.
     * If the key does not exist, the API has no effect, and
     * StatusCode.Success is returned.
     * @param key The key to remove.
     * @param lockToken The lock to check against.
     * @return The response to the remove request, using a CacheResponse object.
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> removeLocked(K key, LockToken lockToken) throws CacheException;

    /**
     * Removes the cached value if the latest version in the cluster is the same
     * version provided as argument.
     * The function returns a status code of: <b>StatusCode.InvalidVersion</b>
     * if the key's version has changed.
     * @param key The key and associated value to remove from the datagrid.
     * @param version The token that indicates the existence of a particular version of the key.
     * @return the status of the result of the operation, an invalid version if the version has changed.
     * @see VersionToken
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> removeOptimistic(K key, VersionToken version) throws CacheException;

    /**
     * Acquires a lock on the given key, preventing other
     * agents from acquiring a lock for a configurable time
     * (set globally at the cache level).
     * The lock token that is returned.
     *
     * The status code and value is returned in the Response.
     *<p>
     * @param key The key to check if the key is locked.
     *
     * @return The response to the read operation called with the value read from the
     *         cache being passed.
     * @see CacheResponse
     * @see LockToken
     */
    public abstract CacheResponse<K,V> lock(K key) throws CacheException;

    /**
     * Refresh the lock on a given key, preventing other
     * agents from acquiring a lock for a configurable time
     * (set globally at the cache level). The lock refresh succeeds
     * only if the key was indeed locked by this agent for that key,
     * and has not yet timed-out.
     *
     * The status code and value is returned in the Response.
     *<p>
     * @param key The key to refresh.
     * @param lockToken The CacheLockToken that was obtained when the lock
     *                was acquired.
     *
     * @return The response to the cache lock refresh operation.
     * @see CacheResponse
     * @see LockToken
     */
    public abstract CacheResponse<K,V> refreshLock(K key, LockToken lockToken)
            throws CacheException;

    /**
     * Unlock the given key, allowing other agents to acquire
     * a lock on the given key.
     * If the key does not exist, or if the lock does not
     * refer to this key, the operation fails. Otherwise, the return
     * status is StatusCode.Succeeded.
     * <p>
     * @param key The key to unlock.
     * @param lockToken The CacheLockToken that was obtained when the lock
     *                was acquired.
     *
     * @return The response to the cache unlock operation.
     * @see CacheResponse
     * @see LockToken
     */
    public abstract CacheResponse<K,V> unlock(K key, LockToken lockToken) throws CacheException;

    /**
     * CacheResponse is returned with
     * the StatusCode.Success if the datagrid
     * was cleared.
     * Clears all of the key and values in the cache.
     * The  removes all values in the server cache.
     *
     * @return The response to the cache clear operation.
     * @see CacheResponse
     */
    public abstract CacheResponse<K,V> clear() throws CacheException;

    /**
     * Retrieves objects matching a specified object type and query.
     * The objects are in-lined in the StateServer, so this query
     * operation is very fast.
     *
     * @param c The type indicating the generic type used
     *          to determine the cache.
     * @param filter The filter to use to determine
     *               objects be returned using the query.
     * @return An iterable list of objects matching the query.
     * @param <C> A type instance of the queried objects
     *           that the caller of the function is requesting to be returned.
     *           This can be a base class or superclass of the actual
     *           instance values, or a different class entirely.
     */
    public abstract <C extends V> Iterable<V> queryObjects(Filter filter, Class<C> c)
            throws CacheException;

    /**
     * Retrieves keys of objects matching a specified object type and query.
     * The objects are in-lined in the StateServer, so this query
     * operation is very fast.
     * The keys for the objects are provided, so the C object
     *  does not need to be marshalled back to the client.
     *
     * @param c The type indicating the generic type used
     *          to determine the cache.
     * @param filter The filter to use to determine
     *               objects be returned using the query.
     * @return An iterable list of keys of the objects matching the query.
     * @param <C> A type instance of the queried objects
     *           that the caller of the function is requesting to be returned.
     *           This can be a base class or superclass of the actual
     *           instance values, or a different class entirely.
     */
    public abstract <C extends V> Iterable<K> queryKeys(Filter filter, Class<C> c)
            throws CacheException;

    /**
     * Retrieves all keys associated to the cache.
     *
     * @return An iterable list of keys.
     */
    public abstract Iterable<K> retrieveAllKeys() throws CacheException;

    /**
     * Invoke a method flagged with the @IsClient attribute being True. This varient
     * will instantiate the docked Apply object into the stub's IApply instance and
     * the subsequent call should run code on the client.
     * @param key The key to apply to the singleInvoke operation.
     * @param eventName The name of the intended @event that should be applied to the key's object.
     * @param waitTimeout (optional) The timeout value to complete the operation.
     *                   A null value is indication of
     *                   no timeout.
     * @return a <i><b>InvokeResponse</b></i> object that describes the result of the singleInvoke() operation.  This API may
     * fail with a <i><b>StateServerConnectionException</b></i> if it detects a repetitive network failure. It is
     * otherwise thread-safe.
     *
     * @see InvokeResponse
     */
    public abstract InvokeResponse singleInvoke(K key, String eventName, Duration waitTimeout)
            throws CacheException;

    /**
     * Invoke a method flagged with the @IsClient attribute being True. This varient
     * will instantiate the docked Apply object into the stub's IApply instance and
     * the subsequent call should run code on the client.
     * @param key The key to apply to the singleInvoke operation.
     * @param eventName The name of the intended @event that should be applied to the key's object.
     * @param argument (optional) The argument for the event being invoked.
     * @param waitTimeout (optional) An optional retry wait timeout value to complete the operation.
     *                    A null value is indication of
     *                    no retry logic.
     * @return a <i><b>InvokeResponse</b></i> object that describes the result of the singleInvoke() operation.  This API may
     * fail with a <i><b>StateServerConnectionException</b></i> if it detects a repetitive network failure. It is
     * otherwise thread-safe.
     *
     * @see InvokeResponse
     */
    public abstract InvokeResponse singleInvoke(K key, String eventName,String argument,Duration waitTimeout)
            throws CacheException;

    /**
     * Invoke a method flagged with the @IsClient attribute being True. This varient
     * will instantiate the docked Apply object into the stub's IApply instance and
     * the subsequent call should run code on the client.
     * @param key The key to apply to the singleInvoke operation.
     * @param eventName The name of the intended @event that should be applied to the key's object.
     * @param argument (optional) The argument for the event being invoked.
     * @param waitTimeout (optional) An optional retry wait timeout value to complete the operation.
     *                    A null value is indication of
     *                    no retry logic.
     * @return a <i><b>InvokeResponse</b></i> object that describes the result of the singleInvoke() operation.  This API may
     * fail with a <i><b>StateServerConnectionException</b></i> if it detects a repetitive network failure. It is
     * otherwise thread-safe.
     *
     * @see InvokeResponse
     */
    public abstract InvokeResponse singleInvoke(K key, String eventName, byte[] argument, Duration waitTimeout)
            throws CacheException;

    /**
     * Invoke a method flagged with the @IsClient attribute being True. This varient
     * will instantiate the docked Apply object into the stub's IApply instance and
     * the subsequent call should run code on the client.
     * @param key The key to apply to the singleInvoke operation.
     * @param eventName The name of the intended @event that should be applied to the key's object.
     * @param jsonArgument (optional) The argument for the event being invoked.
     * @param argument (optional) The argument for the event being invoked.
     * @param waitTimeout (optional) An optional retry wait timeout value to complete the operation.
     *                    A null value is indication of
     *                    no retry logic.
     * @return a <i><b>InvokeResponse</b></i> object that describes the result of the singleInvoke() operation.  This API may
     * fail with a <i><b>StateServerConnectionException</b></i> if it detects a repetitive network failure. It is
     * otherwise thread-safe.
     *
     * @see InvokeResponse
     */
    public abstract InvokeResponse singleInvoke(K key, String eventName, String jsonArgument, byte[] argument,
                                                Duration waitTimeout)
            throws CacheException;

    /**
     * Gets the count of objects in the cache
     * @return The count of the objects cached for this class.
     */
    public abstract int queryObjectCount() throws CacheException;

    /**
     * The meta data of a key.
     * @param key The key of the cached object.
     * @return The CachedObjectMetadata of the cached object.
     * @see CachedObjectMetadata
     */
    public abstract CacheResponse<K, CachedObjectMetadata<K>> getMetadata(K key) throws CacheException;

    /**
     * Invoke a method flagged with the @IsClient attribute being False. This varient
     * will execute a docked method on the server.
     * @param eventName The name of the intended @event that should be applied to the Apply object.
     * @param waitTimeout (optional) The time span to complete the operation.
     *                    A null value is indication of
     *                    no retry logic.
     * @return a <i><b>InvokeResponse</b></i> object that describes the result of the invoke() operation.  This API may
     * fail with a <i><b>CacheException</b></i> if it detects a repetitive network failure. It is
     * otherwise thread-safe.
     *
     * @see InvokeResponse
     */
    public abstract InvokeResponse invoke(String eventName, Duration waitTimeout)
            throws CacheException;

    /**
     * Invoke a method flagged with the @IsClient attribute being False. This varient
     * will execute a docked method on the server.
     * @param eventName The name of the intended @event that should be applied to the Apply object.
     * @param jsonArgument The json serialized string argument for the event being invoked.
     * @param waitTimeout (optional) The time span to complete the operation.
     *                    A null value is indication of
     *                    no retry logic.
     * @return a <i><b>InvokeResponse</b></i> object that describes the result of the invoke() operation.  This API may
     * fail with a <i><b>CacheException</b></i> if it detects a repetitive network failure. It is
     * otherwise thread-safe.
     *
     * @see InvokeResponse
     */
    public abstract InvokeResponse invoke(String eventName, String jsonArgument, Duration waitTimeout)
            throws CacheException;

    /**
     * Invoke a method flagged with the @IsClient attribute being False. This varient
     * will execute a docked method on the server.
     * @param eventName The name of the intended @event that should be applied to the Apply object.
     * @param argument (optional) The argument for the event being invoked.
     * @param waitTimeout (optional) The time span to complete the operation.
     *                    A null value is indication of
     *                    no retry logic.
     * @return a <i><b>InvokeResponse</b></i> object that describes the result of the invoke() operation.  This API may
     * fail with a <i><b>CacheException</b></i> if it detects a repetitive network failure. It is
     * otherwise thread-safe.
     *
     * @see InvokeResponse
     */
    public abstract InvokeResponse invoke(String eventName, byte[] argument, Duration waitTimeout)
            throws CacheException;

    /**
     * Invoke a method flagged with the @IsClient attribute being False. This varient
     * will execute a docked method on the server.
     * @param eventName The name of the intended @event that should be applied to the Apply object.
     * @param jsonArgument (optional) The json serializedargument for the event being invoked.
     * @param argument (optional) The argument for the event being invoked.
     * @param waitTimeout (optional) The time span to complete the operation.
     *                    A null value is indication of
     *                    no retry logic.
     * @return a <i><b>InvokeResponse</b></i> object that describes the result of the invoke() operation.  This API may
     * fail with a <i><b>CacheException</b></i> if it detects a repetitive network failure. It is
     * otherwise thread-safe.
     *
     * @see InvokeResponse
     */
    public abstract InvokeResponse invoke(String eventName, String jsonArgument, byte[] argument, Duration waitTimeout)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>Add()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> addAsync(K key, V value)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>AddAndLock()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> addAndLockAsync(K key, V value)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>AddOrUpdate()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> addOrUpdateAsync(K key, V value)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>Update()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> updateAsync(K key, V value)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>UpdateAndRetainLock()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> updateAndRetainLockAsync(K key, V value,
                                                              LockToken lockToken)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>UpdateAndUnlock()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> updateAndUnlockAsync(K key,
                                                          V value,
                                                          LockToken lockToken)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>Add()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> addAsync(K key, V value, CreatePolicy createPolicy)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>AddAndLock()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> addAndLockAsync(K key, V value,
                                                     CreatePolicy createPolicy)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>AddOrUpdate()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> addOrUpdateAsync(K key, V value,
                                                       CreatePolicy createPolicy)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>Update()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> updateAsync(K key, V value, CreatePolicy createPolicy)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>UpdateAndRetainLock()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> updateAndRetainLockAsync(K key, V value,
                                                                      LockToken lockToken,
                                                                      CreatePolicy createPolicy)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>UpdateAndUnlock()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> updateAndUnlockAsync(K key,
                                                            V value,
                                                            LockToken lockToken,
                                                            CreatePolicy createPolicy)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>Read()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> readAsync(K key) throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>ReadAndLock()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> readAndLockAsync(K key) throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>ReadLocked()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> readLockedAsync(K key,
                                                     LockToken lockToken) throws CacheException;

    /**
     * Async form of read(K, ReadPolicy); the ReadPolicy can turn on read-through or
     * read-refreshahead when a backing store mode is in use. This is declared to throw
     * CacheException itself, so callers must handle a throw at the call as well as the returned
     * future.
     */
    public abstract CompletableFuture<CacheResponse<K,V>> readAsync(K key, ReadPolicy readPolicy) throws CacheException;
    /**
     * Async form of readAndLock(K, ReadPolicy); any lock taken must later be released with unlock
     * or an update-and-unlock call using the LockToken from the response.
     */
    public abstract CompletableFuture<CacheResponse<K,V>> readAndLockAsync(K key, ReadPolicy readPolicy) throws CacheException;
    /**
     * Async form of readOrAdd; the factory supplies the value only when the key is not already
     * cached, and the read may add the object, so its CreatePolicy must be set up front.
     */
    public abstract CompletableFuture<CacheResponse<K,V>> readOrAddAsync(K key, ValueFactory<K,V> factory, ReadPolicy readPolicy) throws CacheException;
    /**
     * Async form of readAndLockOrAdd; like readOrAddAsync, but the lock is also taken once the
     * read, including any backing store access, succeeds.
     */
    public abstract CompletableFuture<CacheResponse<K,V>> readAndLockOrAddAsync(K key, ValueFactory<K,V> factory, ReadPolicy readPolicy) throws CacheException;

    /**
     * Async form of readLocked(K, LockToken, ReadPolicy); the token must be the one returned when
     * the lock on this key was acquired.
     */
    public abstract CompletableFuture<CacheResponse<K,V>> readLockedAsync(K key,
                                                                          LockToken lockToken, ReadPolicy readPolicy) throws CacheException;


    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>Remove()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> removeAsync(K key) throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>RemoveLocked()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> removeLockedAsync(K key, LockToken lockToken)
            throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>Lock()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> lockAsync(K key) throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>RefreshLock()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> refreshLockAsync(K key,
                                                       LockToken lockToken) throws CacheException;

    /**
     * See the documentation in <i>StateServerCache</i> for the synchronous API, <b>Unlock()
     */
    public abstract CompletableFuture<CacheResponse<K,V>> unlockAsync(K key, LockToken lockToken)
            throws CacheException;

    /**
     * Clears all of the key and values in the cache.
     * The  removes all values in the server cache.
     *
     * @return The CacheResponse, which will be available
     * on the CompletableFuture
     * when the operation has completed.
     * @see CacheResponse
     */
    public abstract CompletableFuture<CacheResponse<K,V>> clearAsync() throws CacheException;

    /**
     * An async version of getMetadata.
     * @param key The key for the object to get metadata for.
     * @return The CachedObjectMetadata of the cached object, which will be available on the CompletableFuture
     * when the operation has completed.
     * @see CachedObjectMetadata
     */
    public abstract CompletableFuture<CacheResponse<K,CachedObjectMetadata<K>>> getMetadataAsync(K key) throws CacheException;

    /**
     * Return the default creation policy for subsequent operations
     * on the cache.
     * @return The CreatePolicy of the cache.
     * @see CreatePolicy
     */
    public abstract CreatePolicy createPolicy();

    /**
     * The property returning the deserializer used for deserializing the objects
     * @return The deserializer of the cache.
     * @see CacheDeserializer
     */
    public abstract CacheDeserializer<V> cacheValueDeserializer();

    /**
     * The property returning the serializer used for serializing the objects
     * @return The serializer of the cache.
     * @see CacheSerializer
     */
    public abstract CacheSerializer<V> cacheValueSerializer();
}
