package com.evtania.client.messaging.messages;

/**
 * Something which has a value.
 *
 *
 * @param <V>
 *            Type of the value.
 */
public interface HasValue<V> {

	/**
	 * Returns the value.
	 *
	 */
	V value();
}
