/*
 * Turns an expiration event's key bytes back into a key and lets the listener decide, given the
 * cache, what happens to the entry, returning its disposition unchanged.
 */
package com.evtania.client.messaging;

import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheEntryDisposition;
import com.evtania.client.caching.CacheEntryExpirationHandler;
import com.evtania.client.caching.KeyEncoder;

class CacheEntryExpirationParams<K, V>
{
	private final KeyEncoder<K> _encoder;
	private final Cache<K, V> _cache;
	private final CacheEntryExpirationHandler<K, V> _listener;
	
	public CacheEntryExpirationParams(Cache<K, V> cache, CacheEntryExpirationHandler<K, V> listener, KeyEncoder<K> encoder)
	{
		_cache = cache;
		_listener = listener;
		_encoder = encoder;
	}
	
	/**
	 * Exceptions from decoding or from the listener propagate, since nothing here catches them.
	 */
	public CacheEntryDisposition handleEvent(final byte[] keyBytes)
	{
		K key = _encoder.fromBytes(keyBytes);
		return _listener.handleExpirationEvent(_cache, key);
	}
}
