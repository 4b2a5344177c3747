package com.evtania.client.caching;

/**
 * The builder accepts a custom deserializer only together with a matching CacheSerializer.
 */
public abstract class CacheDeserializer<V> {
	/**
	 * Deserialize the cache data. 
	 * @param data - data associated with the cache item .
	 * @return - cache item
	 * @throws DeserializationException - if the cache item cannot be deserialized.
	 */
	public abstract V deserialize(byte[] data) throws DeserializationException;
}
