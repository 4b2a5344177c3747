/*
 * Runs the client-side handlers for backing-store events on one cache: refresh-ahead loads a value
 * and writes it into the cache, write-behind reads the cached value and passes it to a store
 * handler, and erase-behind passes the key to an erase handler. Each event arrives as encoded key
 * bytes that are turned back into a key first. Failures in the loader or handlers are logged and,
 * when an exception handler is set, reported to it with the cache, key and exception; an exception
 * thrown by that reporting handler is only logged. Each constructor sets one handler, and the add
 * methods fill in the others.
 */
package com.evtania.client.messaging;

import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheEntryEraseHandler;
import com.evtania.client.caching.CacheEntryStoreHandler;
import com.evtania.client.caching.CacheException;
import com.evtania.client.caching.CacheResponse;
import com.evtania.client.caching.EventDeliveryExceptionArgs;
import com.evtania.client.caching.EventDeliveryExceptionHandler;
import com.evtania.client.caching.KeyEncoder;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.ValueFactory;
import com.evtania.client.caching.ValueFactoryResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class BackingStoreEventParams<K, V>
{
	private final Logger _logger = LogManager.getLogger(BackingStoreEventParams.class.getName());

	private final KeyEncoder<K> _encoder;
	private ValueFactory<K, V> _factory;
	private CacheEntryEraseHandler<K, V> _eraseHandler;
	private CacheEntryStoreHandler<K, V> _storeHandler;
	private EventDeliveryExceptionHandler<K, V> _exceptionHandler;
	private final Cache<K, V> _cache;
	
	/**
	 * Each constructor sets just one of the four handlers; the rest stay null until an add method
	 * supplies them.
	 */
	BackingStoreEventParams(Cache<K, V> cache, ValueFactory<K, V> valueFactory, KeyEncoder<K> encoder)
	{
		_cache = cache;
		_factory = valueFactory;
		_encoder = encoder;
	}
	
	BackingStoreEventParams(Cache<K, V> cache, CacheEntryEraseHandler<K, V> eraseHandler, KeyEncoder<K> encoder)
	{
		_cache = cache;
		_eraseHandler = eraseHandler;
		_encoder = encoder;
	}
	
	BackingStoreEventParams(Cache<K, V> cache, CacheEntryStoreHandler<K, V> storeHandler, KeyEncoder<K> encoder)
	{
		_cache = cache;
		_storeHandler = storeHandler;
		_encoder = encoder;
	}
	
	BackingStoreEventParams(Cache<K, V> cache, EventDeliveryExceptionHandler<K, V> exceptionHandler, KeyEncoder<K> encoder)
	{
		_cache = cache;
		_exceptionHandler = exceptionHandler;
		_encoder = encoder;
	}
	
	/**
	 * A null argument is ignored, so a set handler can be replaced but never cleared; the other
	 * add methods follow the same rule.
	 */
	public void addValueFactory(ValueFactory<K, V> valueFactory)
	{
		if (valueFactory != null)
		{
			_factory = valueFactory;
		}
	}
	
	public void addEraseHandler(CacheEntryEraseHandler<K, V> eraseHandler)
	{
		if (eraseHandler != null)
		{
			_eraseHandler = eraseHandler;
		}
	}
	
	public void addExceptionHandler(EventDeliveryExceptionHandler<K, V> exceptionHandler)
	{
		if (exceptionHandler != null)
		{
			_exceptionHandler = exceptionHandler;
		}
	}
	
	public void addStoreHandler(CacheEntryStoreHandler<K, V> storeHandler)
	{
		if (storeHandler != null)
		{
			_storeHandler = storeHandler;
		}
	}
	
	/**
	 * If the factory throws, the key is removed from the cache instead of being refreshed; when no
	 * factory was set, the resulting NullPointerException is caught the same way. Key decoding
	 * runs outside any try, so its exceptions reach the caller.
	 */
	public void handleRefreshAheadEvent(final byte[] keyBytes)
	{
		final K key = _encoder.fromBytes(keyBytes);
		ValueFactoryResult<V> result = null;
		try
		{
			result = _factory.create(key);
		}
		catch (Exception e)
		{
				_logger.error("Value factory through exception.");
				_logger.error(e.getMessage());
				if (_exceptionHandler != null)
				{
					EventDeliveryExceptionArgs<K, V> args = new EventDeliveryExceptionArgs<K, V>() {
						@Override
						public Cache<K, V> getCache() {
							return _cache;
						}
	
						@Override
						public K getKey() {
							return key;
						}
	
						@Override
						public Exception getException() {
							return e;
						}
					};
					
					try 
					{
						_exceptionHandler.onException(args);
					} 
					catch (Exception ex)
					{
						_logger.error("Exception handler threw an exception; continuing.");
						_logger.error(ex.getMessage());
					}
				}
				// Removal still runs when reporting failed, since the handler's own exceptions
				// were caught above.
				try
				{
					_cache.remove(key);
				}
				catch (CacheException cex)
				{
					_logger.warn("Could not remove refresh-ahead metadata;", cex);
				}
				return;
		}
		try
		{
			// The factory result supplies both the new value and the create policy used for the
			// write; a CacheException here is only logged.
			_cache.addOrUpdate(key, result.getValue(), result.getCreatePolicy());
		}
		catch (CacheException e)
		{
			_logger.warn("Could not refresh ahead;", e);
		}
	}

	/**
	 * Stops early on any read that does not return the object: a non-retrieved status is logged
	 * and returns without notifying the exception handler, while a CacheException is also
	 * reported. The store handler is called only after a successful read.
	 */
	public void handleWriteBehind(final byte[] keyBytes)
	{
		final K key = _encoder.fromBytes(keyBytes);
		V value = null;
		CacheResponse<K, V> response = null;
		try 
		{
			response = _cache.read(key);
			if (response.getStatus() != RequestStatus.ObjectRetrieved)
			{
				_logger.error("Store handler -- could not read object; returning.");
				return;
			}
			value = response.getValue();
		} 
		catch (CacheException e) 
		{
			_logger.error("Store handler -- could not read object; returning.");
			_logger.error(e.getMessage());
			if (_exceptionHandler != null)
			{
				EventDeliveryExceptionArgs<K, V> args = new EventDeliveryExceptionArgs<K, V>() {
					@Override
					public Cache<K, V> getCache() {
						return _cache;
					}

					@Override
					public K getKey() {
						return key;
					}

					@Override
					public Exception getException() {
						return e;
					}
				};
				
				try 
				{
					_exceptionHandler.onException(args);
				} 
				catch (Exception ex)
				{
					_logger.error("Exception handler threw an exception; continuing.");
					_logger.error(ex.getMessage());
				}
			}
			return;
		}
		
		// Failures here, including a NullPointerException when no store handler was set, are
		// logged and reported but not rethrown.
		try
		{
			_storeHandler.store(key, value);
		}
		catch (Exception e)
		{
			_logger.error("StoreHandler through exception.");
			_logger.error(e.getMessage());
			if (_exceptionHandler != null)
			{
				EventDeliveryExceptionArgs<K, V> args = new EventDeliveryExceptionArgs<K, V>() {
					@Override
					public Cache<K, V> getCache() {
						return _cache;
					}

					@Override
					public K getKey() {
						return key;
					}

					@Override
					public Exception getException() {
						return e;
					}
				};
				
				try 
				{
					_exceptionHandler.onException(args);
				} 
				catch (Exception ex)
				{
					_logger.error("Exception handler threw an exception; continuing.");
					_logger.error(ex.getMessage());
				}
			}
		}
	}

	/**
	 * Calls the erase handler with the decoded key without reading the cache first; handler
	 * failures are reported as in write-behind.
	 */
	public void handleEraseBehind(final byte[] keyBytes) 
	{
		final K key = _encoder.fromBytes(keyBytes);
		try
		{
			_eraseHandler.erase(key);
		}
		catch (Exception e)
		{
			_logger.error("StoreHandler through exception.");
			_logger.error(e.getMessage());
			if (_exceptionHandler != null)
			{
				EventDeliveryExceptionArgs<K, V> args = new EventDeliveryExceptionArgs<K, V>() {
					@Override
					public Cache<K, V> getCache() {
						return _cache;
					}

					@Override
					public K getKey() {
						return key;
					}

					@Override
					public Exception getException() {
						return e;
					}
				};
				
				try 
				{
					_exceptionHandler.onException(args);
				} 
				catch (Exception ex)
				{
					_logger.error("Exception handler threw an exception; continuing.");
					_logger.error(ex.getMessage());
				}
			}
		}
	}


}
