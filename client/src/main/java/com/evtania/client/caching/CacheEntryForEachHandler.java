package com.evtania.client.caching;

/**
 * User implemented handler that is invoked to process the cache data in parallel.
 * @param <K> - Class of the cache entry key; integer, byte[], UUID and String.
 * @param <V> - Class of the cache entry value; any class supported.
 * @param <P> - Class for the Payload. Any serializable object.
 */
public interface CacheEntryForEachHandler<K,V,P> {
	/**
	 * Invoked in parallel to process the data that resides in the grid. 
	 * 
	 * @param key - key associated with the entry.
	 * @param opCtx - operation context that contains data associated with the request.
	 */
	void evaluate(K key, OperationContext<K,V,P> opCtx);
}
