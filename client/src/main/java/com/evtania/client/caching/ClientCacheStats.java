package com.evtania.client.caching;

/**
 * 
 * Encapsulates statistics for client-side cache usage.
 *
 */
public final class ClientCacheStats {
	/**
	 * All fields are final and set once in the constructor, so a ClientCacheStats instance never
	 * changes after it is built.
	 */
	private final long readCount;
	private final long hitCount;
	private final long missCount;
	private final long putCount;
	private final long insertCount;
	private final long updateCount;
	private final long evictionCount;
	private final long removeCount;
	private final long removeMissCount;
	private final long currentSize;
	private final long maximumSize;
	
	/**
	 * The eleven counts are positional longs, so swapping two arguments still compiles. Values are
	 * stored as given, with no check that hits plus misses equal reads or that currentSize stays
	 * within maximumSize.
	 */
	public ClientCacheStats(long readCount, long hitCount, long missCount,
			long putCount, long insertCount, long updateCount,
			long evictionCount, long removeCount,
			long removeMissCount, long currentSize, long maximumSize) {
		this.readCount = readCount;
		this.hitCount = hitCount;
		this.missCount = missCount;
		this.putCount = putCount;
		this.insertCount = insertCount;
		this.updateCount = updateCount;
		this.evictionCount = evictionCount;
		this.removeCount = removeCount;
		this.removeMissCount = removeMissCount;
		this.currentSize = currentSize;
		this.maximumSize = maximumSize;
	}
	
	/**
	 * Returns the number of read operations served by the client-side cache up to this point.
	 * 
	 */
	public long getReadCount() {
		return readCount;
	}

	/**
	 * Returns the number of read hits served by the client-side cache up to this point.
	 * 
	 */
	public long getHitCount() {
		return hitCount;
	}

	/**
	 * Returns the number of read misses by the client-side cache up to this point.
	 * 
	 */
	public long getMissCount() {
		return missCount;
	}

	/**
	 * Returns the number of put operations by the client-side cache up to this point.
	 * 
	 */
	public long getPutCount() {
		return putCount;
	}

	/**
	 * Returns the number of insert operations by the client-side cache up to this point.
	 * 
	 */
	public long getInsertCount() {
		return insertCount;
	}

	/**
	 * Returns the number of update operations by the client-side cache up to this point.
	 * 
	 */
	public long getUpdateCount() {
		return updateCount;
	}

	/**
	 * Returns the number of evictions performed by the client-side cache up to this point.
	 * 
	 */
	public long getEvictionCount() {
		return evictionCount;
	}

	/**
	 * Returns the number of cache remove operations up to this point.
	 * 
	 */
	public long getRemoveCount() {
		return removeCount;
	}

	/**
	 * Returns the number of cache removal misses up to this point.
	 * 
	 */
	public long getRemoveMissCount() {
		return removeMissCount;
	}

	/**
	 * Returns the current number of cache entries.
	 * 
	 */
	public long getCurrentSize() {
		return currentSize;
	}

	/**
	 * Returns the maximum cache size.
	 * 
	 */
	public long getMaximumSize() {
		return maximumSize;
	}

	/**
	 * Returns the ratio of hits to reads in the client-side cache.
	 * 
	 */
	public double getHitRate() {
		// Zero reads gives 0 instead of the NaN that 0.0/0 would produce. The cast must come
		// before the division, or long division turns 3 hits of 4 reads into 0 instead of 0.75.
		return (readCount == 0) ? 0 : (double) hitCount / readCount;
	}

	/**
	 * Returns the ratio of misses to reads in the client-side cache.
	 * 
	 */
	public double getMissRate() {
		// Same zero-read guard and cast as getHitRate; for example, 1 miss of 4 reads gives 0.25.
		return (readCount == 0) ? 0 : (double) missCount / readCount;
	}
	
	@Override
	public String toString() {
		// The hit rate is printed as a percentage with two decimals, so 0.75 becomes "75.00%".
		// String.format uses the default locale here, so the decimal separator can differ between
		// machines.
		return "ClientCacheStats{" +
				"reads=" + readCount +
				", hits=" + hitCount +
				", misses=" + missCount +
				", hitRate=" + String.format("%.2f%%", getHitRate() * 100d) +
				", puts=" + putCount +
				", inserts=" + insertCount +
				", updates=" + updateCount +
				", evictions=" + evictionCount +
				", removes=" + removeCount +
				", removeMisses=" + removeMissCount +
				", size=" + currentSize +
				", maxSize=" + maximumSize +
				'}';
	}
}
