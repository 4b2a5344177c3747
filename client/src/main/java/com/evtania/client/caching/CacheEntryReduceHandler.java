package com.evtania.client.caching;

/**
 * User implemented handler that is invoked to process the cache data in parallel.
 * 
 * @param <K> - Class of the cache entry key; integer, byte[], UUID and String.
 * @param <V> - Class of the cache entry value; any class supported.
 * @param <P> - Class for the Payload. Any serializable object.
 */
public interface CacheEntryReduceHandler<K,V,P,R> {

	/**
	 * Accumulator Factory returns an object that will be reduced across each cache entry.
	 * 
	 * @return a instance of R
	 */
	R accumulatorFactory();
	
	/**
	 * Evaluates the cache entry, and stores the intermediate result in the accumulator.
	 * 
	 * @param key - cache entry key.
	 * @param accumulator - instance of R containing the intermediate result.  
	 * @param opCtx - operation context associated with the request.
	 * @return an instance of R. This value is passed into either the next reduce or the continuationHandler.
	 */
	R map(K key, R accumulator, OperationContext<K,V,P> opCtx);	

	/**
	 * Combines two instances of R.
	 * 
	 * @param accum1 - instance of type R.
	 * @param accum2 - instance of type R.
	 * @return an instance of type R with a map-reduce evaluation. This value is passed into either the next reduce or the continuationHandler.
	 */
	R reduce(R accum1, R accum2);
	
	/**
	 * Rebuilds an R from bytes written by serializeResult. The two must be inverses so that a
	 * result survives the round trip unchanged.
	 */
	R deserializeResult(byte[] data);
	
	/**
	 * Turns an R, such as an accumulator returned by map or reduce, into bytes that
	 * deserializeResult can read back.
	 */
	byte[] serializeResult(R result);
	
}
