package com.evtania.client.caching;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

public class CacheValueSerializer<V> extends CacheSerializer<V> {

    @Override
    public byte[] serialize(V objectToSerialize) throws SerializationException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(objectToSerialize);
            oos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            throw new SerializationException(e.getMessage(), e);
        }
    }
}
