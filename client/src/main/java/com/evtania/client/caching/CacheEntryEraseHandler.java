package com.evtania.client.caching;

/**
 * User implemented handler that erases an entry in the insert-only secondary store. 
 *
 * @param <K> - Class of the cache entry key; integer, byte[], UUID and String supported.
 * @param <V> - Class of the cache entry value; any class supported.
 */
public interface CacheEntryEraseHandler<K,V> {
	
	/**
	 * Erases the data source for the given key.
	 * 
	 * @param key - the key of the entry to erase.
	 */
	void erase(K key);
}
