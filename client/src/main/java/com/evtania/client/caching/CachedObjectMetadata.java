/*
 * Read-only description of a cached object as the server reports it: timestamps, size, replication
 * and remote-access flags, timeout and backing-store settings, parent keys, eviction priority, and
 * read and update counters.
 */
package com.evtania.client.caching;

import java.time.Duration;
import java.util.Set;

public abstract class CachedObjectMetadata<K> {
    public abstract long getCreateTime();
    public abstract long getUpdateTime();
    public abstract boolean isProxy();
    public abstract boolean getAllowRemoteAccess();
    public abstract boolean getAllowReplication();
    public abstract long getObjectSize();
    public abstract TimeoutType getTimeoutType();
    public abstract Duration getTimeout();
    public abstract GeoServerCoherencyPolicy getGeoServerCoherencyPolicy();
    public abstract Duration getBackingStoreEventInterval();
    public abstract BackingStoreMode getBackingStoreMode();
    public abstract Set<K> getParentKeys();
    public abstract PreemptionPriority getPreemptionPriority();

    /**
     * Implementations take both counters from the server record; CachedObjectMetadataImpl reads
     * updates from param1 and reads from param0.
     */
    public abstract long getNumObjectUpdates();
    public abstract long getNumObjectReads();
}
