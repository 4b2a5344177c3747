package com.evtania.client.caching;

/**
 * Converts keys of type K to key bytes and back. readLocalKeys hands its encoder to TypedKeyList
 * for partition keys.
 */
public abstract class KeyEncoder<K> {

    /**
     * Returns a K given a set of key bytes.
     * @param keyAsBytes The Object key.
     * @return The encoded Object key.
     */
    public abstract K fromBytes(byte[] keyAsBytes);

    /**
     * Returns the object key, and encoded key string, if applicable.
     * @param obj The object to encode.
     * @return The encoded Object key.
     */
    public abstract KeyEncodingResult encode(K obj);
}
