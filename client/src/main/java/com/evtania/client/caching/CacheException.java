package com.evtania.client.caching;

/**
 * Exceptions encountered upon an error in the parameter values of the distributed cache operations.
 */
public class CacheException extends Exception {
	
	/**
	 * Private, so every instance carries a message, a cause, or both.
	 */
	private CacheException() {
		
	}	
	
	public CacheException(String msg) {
		super(msg);
	}
	
	public CacheException(Exception cause) {
		super(cause);		
	}
	
	public CacheException(String msg, Exception cause) {
		super(msg, cause);		
	}
}
