/*
 * Pluggable client-side store of ClientCacheEntry objects keyed by K, offering put, get and
 * remove.
 */
package com.evtania.client.caching;

public abstract class ClientCache<K, V> {
    public abstract void put(ClientCacheEntry<K, V> value);
    public abstract void remove(K key);
    public abstract ClientCacheEntry<K, V> get(K key);
    public ClientCacheStats getStats() { return null; } // null: this cache keeps no statistics
}
