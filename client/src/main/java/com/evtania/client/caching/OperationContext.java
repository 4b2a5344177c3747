package com.evtania.client.caching;

/**
 * Context for an operation which simplifies access to the cache and parameters.
 *
 * @param <K> the type of the key.
 * @param <V> the type of the value.
 * @param <P> the type of the parameter.
 */
public interface OperationContext<K, V, P> {
    /**
     * Get the version token used for fast read.
     * @return the version token used for fast read
     */
    VersionToken getFastReadVersion();

    /**
     * Get the original parameter object.
     * @return the parameter object
     */
    P getParameterObject();

    /**
     * the operation id
     * @return The operation id.
     */
    String getOperationId();

    /**
     * The cache this operation runs against, with the same key and value types as the context.
     */
    Cache<K, V> getCache();
}
