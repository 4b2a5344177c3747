/*
 * Gives each cache entry a weight that counts against the cache's maximum total weight.
 */
package com.evtania.client.caching;

public abstract class ClientCacheEntryWeigher<K, V> {
    public abstract int evaluateEntryWeight(ClientCacheEntry<K, V> entry);
}
