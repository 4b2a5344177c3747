package com.evtania.client.caching;

/**
 * Callback interface that implements a value factory. If a key does not exist then the value factory is called
 * to create the object to be inserted in the cache.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public interface ValueFactory<K, V> {

    /**
     * This method is called when a key does not exist for a cache.
     *
     * @param key key used to lookup the missing value
     * @return the result of the factory call
     */
    ValueFactoryResult<V> create(K key);
}
