/*
 * Holds one locally cached value together with its key, its serialized byte size, its version and
 * lock tokens, and its creation time.
 */
package com.evtania.client.caching;

public abstract class ClientCacheEntry<K, V> {
    protected K _key;
    protected V _value;
    protected int _serializedValueSize;
    protected VersionToken _versionToken;
    protected LockToken _lockToken;
    /**
     * Set in milliseconds when the entry object is constructed, not when it is put into a cache.
     */
    protected long _timestamp = System.currentTimeMillis();

    public V getValue() {
        return _value;
    }

    public K getKey() {
        return _key;
    }

    public int size() {
        return _serializedValueSize;
    }

    public LockToken getLockToken() {
        return _lockToken;
    }

    public VersionToken getVersionToken() {
        return _versionToken;
    }

    public long getTimestamp() { return _timestamp; }
}
