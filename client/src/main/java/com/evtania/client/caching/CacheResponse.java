/*
 * Read-only view of one cache operation's outcome: its status, key, value, lock token and version
 * token.
 */
package com.evtania.client.caching;

public abstract class CacheResponse<K, V> {
    public abstract RequestStatus getStatus();
    public abstract K getKey();
    public abstract V getValue();
    public abstract LockToken getLockToken();
    public abstract VersionToken getVersionToken();
}
