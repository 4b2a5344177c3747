package com.evtania.client.caching;

/**
 * User implemented handler that is invoked to process the cache data in parallel.
 * 
 * @param <K> - Class of the cache entry key; integer, byte[], UUID and String.
 * @param <V> - Class of the cache entry value; any class supported.
 * @param <P> - Class for the Payload. Any serializable object.
 */
public interface CacheEntryMethodInvocationHandler<K,V,P,R> {
	/**
	 * Evaluates whether the cache entry satisfies the specified predicate and returns the result of the invocation; null otherwise.
	 * 
	 * @param key - cache entry for invocation. 
	 * @param opCtx - operation context associated with the request.
	 * @return an instance of R. This value is passed into the client via the continuationHandler.
	 */
	R evaluate(K key, OperationContext<K,V,P> opCtx);	
	
	/**
	 * Turns the result of evaluate into bytes. Unlike CacheEntryReduceHandler, this interface
	 * declares no matching deserializer.
	 */
	byte[] serializeResult(R result);
}
