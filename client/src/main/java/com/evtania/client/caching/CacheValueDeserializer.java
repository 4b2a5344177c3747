/*
 * Turns bytes written by standard Java serialization back into a value, and wraps any failure in a
 * DeserializationException that keeps the original exception as its cause.
 */
package com.evtania.client.caching;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

public class CacheValueDeserializer<V> extends CacheDeserializer<V> {

    @SuppressWarnings("unchecked")
    @Override
    public V deserialize(byte[] serializedObject) throws DeserializationException {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(serializedObject);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // The cast is unchecked because of type erasure, so a value of the wrong type does not
            // fail here; it fails later, at the caller.
            V obj = (V)ois.readObject();
            bais.close();
            ois.close();
            return obj;
        } catch (Exception e) {
            throw new DeserializationException(e.getMessage(), e);
        }
    }
}
