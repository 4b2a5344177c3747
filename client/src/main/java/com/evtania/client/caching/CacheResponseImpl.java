/*
 * Immutable result of one cache call. The constructor swaps a null lock or version token for the
 * empty token, so those two getters never return null. The status, key and value are returned
 * exactly as they were passed in.
 */
package com.evtania.client.caching;

/**
 * The result of one cache operation: its status, key, value and tokens. The value is null unless
 * the operation read or wrote one.
 */
class CacheResponseImpl<K, V> extends CacheResponse<K, V> {
    private final RequestStatus _status;
    private final K _key;
    private final V _value;
    private final LockToken _lockToken;
    private final VersionToken _versionToken;

    CacheResponseImpl(RequestStatus status, K key, V value, LockToken lockToken, VersionToken versionToken) {
        _status = status;
        _key = key;
        _value = value;
        // Callers may pass null when the operation used no lock. They still get a token object
        // back from getLockToken.
        _lockToken = lockToken == null ? LockToken.emptyLockToken() : lockToken;
        _versionToken = versionToken == null ? VersionToken.emptyVersionToken() : versionToken;
    }

    @Override
    public RequestStatus getStatus() {
        return _status;
    }

    @Override
    public K getKey() {
        return _key;
    }

    @Override
    public V getValue() {
        return _value;
    }

    @Override
    public LockToken getLockToken() {
        return _lockToken;
    }

    @Override
    public VersionToken getVersionToken() {
        return _versionToken;
    }
}
