package com.evtania.client.messaging;

import com.evtania.client.caching.Cache;
import com.evtania.client.caching.OperationContext;
import com.evtania.client.caching.VersionToken;

/**
 * Defines a context for a cache operation.
 *
 * @param <P> Type of the user-defined parameter
 */
public class OperationContextImpl<K, V, P> implements OperationContext<K, V, P> {
    /**
     * Fixed at construction; every other field can change after the object is built.
     */
    private final Cache<K, V> _cache;
    /**
     * No constructor sets this, so it stays null until setFastReadToken is called. A null value
     * means no fast-read version was supplied.
     */
    private VersionToken _fastReadToken;
    private P _paramObject;
    private String _operationId;

    /**
     * Creates a new {@link OperationContextImpl} object.
     *
     * @param cache - Cache tied to this operation
     */
    public OperationContextImpl(Cache<K, V> cache) {
        _cache = cache;
        // These explicit nulls match the field defaults. They are kept so all three constructors
        // visibly leave the same fields unset.
        _paramObject = null;
        _operationId = null;
    }

    /**
     * Creates a new {@link OperationContextImpl} object.
     *
     * @param cache - Cache tied to this operation
     * @param paramObject - the user's parameter object, or null if one is not provided
     */
    public OperationContextImpl(Cache<K, V> cache, P paramObject) {
        _cache = cache;
        _paramObject = paramObject;
        _operationId = null;
    }

    /**
     * Creates a new {@link OperationContextImpl} object.
     *
     * @param cache - Cache tied to this operation
     * @param paramObject - the user's parameter object, or null if one is not provided
     * @param operationId - the user's operation ID, or null if one is not provided
     */
    public OperationContextImpl(Cache<K, V> cache, P paramObject, String operationId) {
        _cache = cache;
        _paramObject = paramObject;
        _operationId = operationId;
    }

    /**
     * Sets a client version-token for performing fast-read operations.
     *
     * @param token - Client version-token
     */
    public void setFastReadToken(VersionToken token) {
        // Not synchronized. Set it before the context is handed to another thread, so that reader
        // sees the token.
        _fastReadToken = token;
    }

    /**
     * Gets the cache associated with an asynchronous operation.
     *
     * @return cache object
     */
    @Override
    public Cache<K, V> getCache() {
        return _cache;
    }

    /**
     * Gets a client version-token for fast-read operations. If a fast-read version token was not provided
     * the value of this property is null.
     *
     * @return Version token used for fast-read operations.
     */
    @Override
    public VersionToken getFastReadVersion() {
        return _fastReadToken;
    }

    /**
     * Gets the optional parameter object of the operation.
     *
     * @return parameter object
     */
    @Override
    public P getParameterObject() {
        return _paramObject;
    }

    /**
     * Gets the optional operation ID of the operation.
     *
     * @return operation ID.
     */
    @Override
    public String getOperationId() {
        return _operationId;
    }
}
