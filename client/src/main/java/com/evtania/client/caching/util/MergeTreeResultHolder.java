package com.evtania.client.caching.util;

/**
 * Interface the MergeTree can use to store result.
 *
 * @param <RESULT> result type
 */
public interface MergeTreeResultHolder<RESULT> {

	/**
	 * Sets result of the {@link MergeTree#execute(java.util.concurrent.CompletableFuture, MergeTreeResultHolder, java.util.concurrent.ExecutorService) MergeTree} operation.
	 * The goal of the method is to store result object for further retrieval by the consumer of the merge tree result.
	 *   
	 * @param value result
	 */
	void setResult(RESULT value);



	/**
	 * Adds an error occurred during merge tree operation.
	 *   
	 * @param error the error that occurred
	 */
	void addException(Exception error);
}
