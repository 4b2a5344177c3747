package com.evtania.client.caching.util;

public interface MergeTreeTaskConfiguration<R> {

	/**
	 * Can be used to generate an empty thread local storage, for example,
	 * TreeSet or streaming merge sort object etc
	 * 
	 * @return The generated result, this gets passed by reference and returned
	 * too to runTask(R existing)
	 */
	R generateThreadLocalResult();
	
	/**
	 * A flag to signal if this task uses thread local storage
	 * 
	 * @return true if thread local storage operation is supported
	 */
	boolean hasThreadLocalResult();
	
	/**
	 * Implements the logic for running the task.
	 * 
	 * @param threadLocalResult An object that can be used to collect for the
	 * collocated cache objects, sorting etc
	 * 
	 * @return The thread local result object or objects used to store the task results
	 */
	R runTask(R threadLocalResult);
	
	/**
	 * Merge operation for the two results
	 * 
	 * @param a first result
	 * @param b second result
	 * @return the merged result
	 */
    R merge(R a, R b);
}
