package com.evtania.client.caching;

/**
 * User implemented handler that is invoked on client based cache when an item is about to expire (preemption, ttl, etc.)
 * @param <K> - Class of the cache entry key; integer, byte[], UUID and String.
 * @param <V> - Class of the cache entry value; any class supported.
 */
public interface CacheEntryExpirationHandler<K,V> {
	
	/**
	 * Determines the action taken by the grid when an item in the cache (or backingStore) is about to expire. 
	 * 
	 * @see CacheEntryDisposition
	 * 
	 * @param cache - a reference to the cache from which the item will be expired.
	 * @param key - the key associated with the item about to be expired.
	 * @return disposition of the entry (whether to save or discard).
	 */
	CacheEntryDisposition handleExpirationEvent(Cache<K,V> cache, K key);
}
