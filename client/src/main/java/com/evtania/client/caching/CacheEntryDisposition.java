package com.evtania.client.caching;

/**
 * Defines the actions taken by the grid when an item in the grid (or backingStore) is about to expire. <br><br>
 * 
 */
public enum CacheEntryDisposition {
	
	/**
	 * Used to save and reset the TTL.
	 */
	Save(1),
	/**
	 * Used to delete the item from the grid and call storeHandler in a write-behind cache. 
	 */
	Remove(2),
	/**
	 * NotHandled implies that the client did not handle the entry.
	 */
	NotHandled(-1);
	
	/**
	 * Numeric code for each disposition: Save is 1, Remove is 2, NotHandled is -1.
	 */
	private int _value;
	CacheEntryDisposition(int i) {
		_value = i;
	}
	
	public int value() {
		return _value;
	}
	
}
