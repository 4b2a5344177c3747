/*
 * Default ClientCache, backed by a Guava cache that is bounded by total weight; the weight of each
 * entry is computed by the supplied ClientCacheEntryWeigher. When built with a size of zero, no
 * Guava cache exists and every method does nothing, with get always returning null.
 */
package com.evtania.client.caching;

import com.google.common.cache.Weigher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ClientCacheImpl<K, V> extends ClientCache<K, V> {

    private static final int DEFAULT_CLIENT_CACHE_SIZE = 10000;
    private static final int CONCURRENCY_FACTOR = 4;
    private final com.google.common.cache.Cache<K, ClientCacheEntry<K, V>> _nearCache;
    private final Logger _logger = LogManager.getLogger(ClientCache.class.getName());

    public ClientCacheImpl(int weightedNearCacheSize, ClientCacheEntryWeigher<K, V> policy) {
        // a size of zero disables the near cache
        if (weightedNearCacheSize == 0) {
            _nearCache = null;
            return;
        }
        // The concurrency level is the processor count times four, for example 32 on an 8-core
        // machine; Guava rejects a negative maximum weight.
        _nearCache = com.google.common.cache.CacheBuilder.newBuilder()
                .maximumWeight(weightedNearCacheSize)
                .concurrencyLevel(Runtime.getRuntime().availableProcessors() * CONCURRENCY_FACTOR)
                .weigher(new Weigher<K, ClientCacheEntry<K, V>>() {
                    @Override
                    public int weigh(K key, ClientCacheEntry<K, V> value) {
                        // Guava weighs an entry once, when it is stored, so later changes to the
                        // entry do not change its weight.
                        return policy.evaluateEntryWeight(value);
                    }
                })
                .build();
    }

    @Override
    public void put(ClientCacheEntry<K, V> entry) {
        if (_nearCache != null)
            _nearCache.put(entry.getKey(), entry);
    }

    @Override
    public ClientCacheEntry<K, V> get(K key) {
        if (_nearCache != null)
            return _nearCache.getIfPresent(key);
        return null;
    }

    @Override
    public void remove(K key) {
        if (_nearCache != null)
            _nearCache.invalidate(key);
    }
}
