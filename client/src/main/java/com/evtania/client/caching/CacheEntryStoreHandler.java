package com.evtania.client.caching;

/**
 * User implemented handler that stores cache entries in a secondary store.
 * @param <K> - Class of the cache entry key; integer, byte[], UUID and String.
 * @param <V> - Class of the cache entry value; any class supported.
 */
public interface CacheEntryStoreHandler<K,V> {
	/**
	 * Stores the key/value pair in an insert-only secondary storage (e.g. a database).
	 * 
	 * @param key associated with the value object.
	 * @param v - the value object.
	 */
	void store(K key, V v);
}
