/*
 * Near cache backed by a Guava cache whose capacity is a total weight rather than an entry count,
 * with counters for reads, hits, misses, puts, inserts, updates, evictions and removals. The
 * policy weigher sizes each entry for eviction, while a separate running byte total is raised by
 * put and lowered by the removal listener, so both must see each entry that enters and leaves. A
 * weight of zero builds no cache at all, turning put and remove into no-ops and every get into a
 * counted miss. getStats reads all counters into a ClientCacheStats.
 */
package com.evtania.client.caching;

import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.cache.Weigher;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LRUClientCache<K, V> extends ClientCache<K, V> {
    private static final long DEFAULT_CLIENT_CACHE_SIZE = 1000000;
    //multiply base size by this factor to arrive at maximumWeight.
    private static final int CONCURRENCY_FACTOR = 4;

    private final Logger LOGGER = LogManager.getLogger(ClientCache.class.getName());
    /**
     * Null when the cache was built with zero weight; each method that uses it checks for null
     * first.
     */
    private final com.google.common.cache.Cache<K, ClientCacheEntry<K, V>> _nearCache;
    /**
     * The weight limit handed to Guava, reported as the maximum in stats; zero when no cache
     * exists.
     */
    private final long _maximumSizeBytes;

    /**
     * Running total of _serializedValueSize over stored entries, added in put and subtracted in
     * the removal listener; it is separate from the policy weight Guava uses to evict.
     */
    private final AtomicLong _sizeBytes = new AtomicLong();
    private final LongAdder _readCount = new LongAdder();
    private final LongAdder _hitCount = new LongAdder();
    private final LongAdder _missCount = new LongAdder();
    private final LongAdder _putCount = new LongAdder();
    private final LongAdder _insertCount = new LongAdder();
    private final LongAdder _updateCount = new LongAdder();
    private final LongAdder _evictionCount = new LongAdder();
    private final LongAdder _removeCount = new LongAdder();
    private final LongAdder _removeMissCount = new LongAdder();

    public LRUClientCache(long weightedNearCacheSizeBytes, ClientCacheEntryWeigher<K, V> policy) {
        if (weightedNearCacheSizeBytes == 0) {
            _nearCache = null;
            _maximumSizeBytes = 0;
        } else {
            // The requested size is multiplied by CONCURRENCY_FACTOR, so 1000 gives a limit of
            // 4000, and the same product is passed to maximumWeight below.
            _maximumSizeBytes = weightedNearCacheSizeBytes * CONCURRENCY_FACTOR;
            // Concurrency level scales with processor count, so 8 processors give 32; Guava
            // divides the weight limit among its internal segments, so eviction can start before
            // the overall total is reached.
            _nearCache = com.google.common.cache.CacheBuilder.newBuilder()
                    .maximumWeight(weightedNearCacheSizeBytes * CONCURRENCY_FACTOR)
                    .concurrencyLevel(Runtime.getRuntime().availableProcessors() * CONCURRENCY_FACTOR)
                    .weigher(new Weigher<K, ClientCacheEntry<K, V>>() {
                        @Override
                        public int weigh(final K key, final ClientCacheEntry<K, V> value) {
                            // Guava takes this weight when the entry is written and uses it for
                            // eviction; it has no effect on _sizeBytes.
                            return policy.evaluateEntryWeight(value);
                        }
                    })
                    .removalListener(new RemovalListener<K, ClientCacheEntry<K, V>>() {
                        // Runs for every removal Guava reports; only size-based ones count as
                        // evictions. Entries without a value subtract no bytes.
                        public void onRemoval(RemovalNotification<K, ClientCacheEntry<K, V>> notification) {
                            if (notification.getCause() == RemovalCause.SIZE) {
                                _evictionCount.increment();
                            }
                            if (notification.getValue() != null) {
                                _sizeBytes.addAndGet(-1 * notification.getValue()._serializedValueSize);
                            }
                        }
                    })
                    .build();
        }
    }

    @Override
    public void put(final ClientCacheEntry<K, V> entry) {
        if (_nearCache != null) {
            // Counted before the map put, so each call that reaches a cache also adds one to
            // exactly one of inserts or updates.
            _putCount.increment();
            // The entry replaces an existing one, which Guava reports to the listener as replaced.
            if (_nearCache.asMap().put(entry.getKey(), entry) != null) {
                _updateCount.increment();
            } else {
                _insertCount.increment();
            }
            // On a replacement the listener subtracts the old entry's bytes, so the total moves by
            // the difference between old and new sizes.
            _sizeBytes.addAndGet(entry._serializedValueSize);
        }
    }

    @Override
    public ClientCacheEntry<K, V> get(K key) {
        // Reads are counted even when no cache exists, in which case the call falls through to a
        // miss.
        _readCount.increment();
        if (_nearCache != null) {
            ClientCacheEntry<K, V> ret = _nearCache.getIfPresent(key);
            if (ret != null) {
                _hitCount.increment();
                return ret;
            }
        }
        _missCount.increment();
        return null;
    }

    @Override
    public void remove(K key) {
        if (_nearCache != null) {
            // Invalidation goes through the removal listener, which lowers _sizeBytes when a value
            // was stored; _removeCount rises whether or not the key was present.
            _nearCache.invalidate(key);
            _removeCount.increment();
        }
    }

    @Override
    public ClientCacheStats getStats() {
        // Each counter is summed separately, so under concurrent writes the figures are not one
        // consistent snapshot; the last two values are current and maximum bytes.
        return new ClientCacheStats(
                _readCount.sum(),
                _hitCount.sum(),
                _missCount.sum(),
                _putCount.sum(),
                _insertCount.sum(),
                _updateCount.sum(),
                _evictionCount.sum(),
                _removeCount.sum(),
                _removeMissCount.sum(),
                _sizeBytes.get(), _maximumSizeBytes);
    }
}
