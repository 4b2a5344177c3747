/*
 * Converts a value to bytes and reports any failure as SerializationException.
 */
package com.evtania.client.caching;

public abstract class CacheSerializer<V> {
    public abstract byte[] serialize(V objectToSerialize) throws SerializationException;
}
