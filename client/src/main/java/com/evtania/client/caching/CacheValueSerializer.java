/*
 * Turns a cache value into bytes with BitConverter.serializeObject. Any exception it throws is
 * wrapped in a SerializationException, which keeps the original message and the exception as its
 * cause.
 */
package com.evtania.client.caching;

import com.evtania.client.util.BitConverter;

public class CacheValueSerializer<V> extends CacheSerializer<V> {

    @Override
    public byte[] serialize(V objectToSerialize) throws SerializationException {
        try {
            return BitConverter.serializeObject(objectToSerialize);
        } catch (Exception e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }
}
