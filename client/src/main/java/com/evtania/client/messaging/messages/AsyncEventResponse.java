/*
 * Lists the numeric codes sent to the server to report what the client did with the previous async
 * event.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.CacheEntryDisposition;

/**
 * Represents the possible responses for an asynchronous event response.
 * 
 * 
 */
public enum AsyncEventResponse {
	CLMSG_ASYNC_NULL(0), CLMSG_ASYNC_SAVE(1), CLMSG_ASYNC_REMOVE(2), CLMSG_ASYNC_NOTHANDLED(3), CLMSG_ASYNC_INVOKESTARTED(4);

	private int _value;

	AsyncEventResponse(int value) {
		this._value = value;
	}

	public int value() {
		return _value;
	}

	/**
	 * Only Save, Remove and NotHandled map; any other value throws IllegalArgumentException, and a
	 * null disposition throws NullPointerException from the switch.
	 */
	public static AsyncEventResponse fromObjectDisposition(CacheEntryDisposition disposition) {
		switch (disposition) {
		case Save:
			return AsyncEventResponse.CLMSG_ASYNC_SAVE;
		case Remove:
			return AsyncEventResponse.CLMSG_ASYNC_REMOVE;
		case NotHandled:
			return AsyncEventResponse.CLMSG_ASYNC_NOTHANDLED;
		}
		throw new IllegalArgumentException("unknown ObjectDisposition: " + disposition);
	}

}
