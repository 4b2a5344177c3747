package com.evtania.client.messaging.messages;

/**
 * Tracks the number of uses of an allocated resource.
 */
public interface ResourceAllocationValidator {
	/**
	 * Each call returns an int count chosen by the implementation. No starting value or range is
	 * fixed here.
	 */
	public int incrementUseCount();
	public int decrementUseCount();
}
