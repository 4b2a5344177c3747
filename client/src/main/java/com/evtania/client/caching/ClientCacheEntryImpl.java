/*
 * Concrete entry whose constructor fills every base field; the timestamp comes from the base class
 * field initializer instead.
 */
package com.evtania.client.caching;

class ClientCacheEntryImpl<K, V> extends ClientCacheEntry<K, V> {

    public ClientCacheEntryImpl(K key, V value, int serializedValueSize, VersionToken version, LockToken lockToken) {
        _key = key;
        _value = value;
        _serializedValueSize = serializedValueSize;
        _versionToken = version;
        _lockToken = lockToken;
    }
}
