/*
 * Fixed-capacity cache that, once full, makes room by overwriting a randomly chosen entry. Entries
 * live in a dense array whose first _size slots are occupied, and a concurrent map gives each key
 * its slot; put, remove and clear change both under one lock, while get reads them without locking
 * and rechecks the key to reject a slot reassigned in between. Removal keeps the array dense by
 * moving the last entry into the freed slot, which is what lets eviction pick any index below
 * _size. Counters record traffic for getStats.
 */
package com.evtania.client.caching;

import java.util.Objects;
import java.util.SplittableRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantLock;

public final class RandomEvictionClientCache<K, V> extends ClientCache<K, V> {
    private final int _maximumSize;
    /**
     * Maps each stored key to its array index; outside a locked mutation, a key is present here
     * exactly when its entry occupies that slot.
     */
    private final ConcurrentHashMap<K, Integer> _slotByKey;
    private final AtomicReferenceArray<ClientCacheEntry<K, V>> _entries;
    private final ReentrantLock _mutationLock = new ReentrantLock();
    /**
     * SplittableRandom is not thread-safe, so it is only used inside put while holding
     * _mutationLock.
     */
    private final SplittableRandom _random;
    private final LongAdder _readCount = new LongAdder();
    private final LongAdder _hitCount = new LongAdder();
    private final LongAdder _missCount = new LongAdder();
    private final LongAdder _putCount = new LongAdder();
    private final LongAdder _insertCount = new LongAdder();
    private final LongAdder _updateCount = new LongAdder();
    private final LongAdder _evictionCount = new LongAdder();
    private final LongAdder _removeCount = new LongAdder();
    private final LongAdder _removeMissCount = new LongAdder();
    /**
     * Count of occupied slots, all at indices below it; volatile so lock-free readers such as
     * size() and getStats see the value last written under the lock.
     */
    private volatile int _size;

    public RandomEvictionClientCache(final int maximumSize) {
        this(maximumSize, new SplittableRandom());
    }

    /**
     * A fixed seed makes the eviction choices repeatable for the same sequence of full-cache
     * inserts.
     */
    public RandomEvictionClientCache(final int maximumSize, final long randomSeed) {
        this(maximumSize, new SplittableRandom(randomSeed));
    }

    private RandomEvictionClientCache(final int maximumSize, final SplittableRandom random) {
        if (maximumSize <= 0) {
            throw new IllegalArgumentException("maximumSize must be greater than zero.");
        }

        _maximumSize = maximumSize;
        _random = Objects.requireNonNull(random, "random");
        // Map and array are sized to the capacity; the array never grows, so slots run from 0 to
        // maximumSize - 1.
        _slotByKey = new ConcurrentHashMap<>(maximumSize);
        _entries = new AtomicReferenceArray<>(maximumSize);
    }

    @Override
    public void put(final ClientCacheEntry<K, V> entry) {
        Objects.requireNonNull(entry, "entry");
        final K key = Objects.requireNonNull(entry.getKey(), "entry.getKey()");
        _putCount.increment();
        _mutationLock.lock();

        try {
            // An existing key keeps its slot and is overwritten in place, with no change to size
            // and no eviction.
            final Integer existingSlot = _slotByKey.get(key);
            if (existingSlot != null) {
                _entries.set(existingSlot, entry);
                _updateCount.increment();
                return;
            }

            final int currentSize = _size;
            // With room left, the entry is appended at index _size: at size 2 of 3 it goes to slot
            // 2 and size becomes 3.
            if (currentSize < _maximumSize) {
                _entries.set(currentSize, entry);
                _slotByKey.put(key, currentSize);
                _size = currentSize + 1;
                _insertCount.increment();
                return;
            }

            // The cache is full here, so currentSize equals _maximumSize and every index in [0,
            // currentSize) holds an entry.
            final int victimSlot = _random.nextInt(currentSize);
            final ClientCacheEntry<K, V> victim = _entries.get(victimSlot);
            if (victim == null) {
                throw new IllegalStateException("occupied slot was null.");
            }

            // The new entry is written and mapped before the victim's mapping goes; a concurrent
            // get for the victim that still finds victimSlot sees a different key and reports a
            // miss. The two-argument remove drops the victim only if it still points at
            // victimSlot.
            _entries.set(victimSlot, entry);
            _slotByKey.put(key, victimSlot);
            _slotByKey.remove(victim.getKey(), victimSlot);
            // A replacement by eviction counts as both an eviction and an insert.
            _evictionCount.increment();
            _insertCount.increment();
        } finally {
            _mutationLock.unlock();
        }
    }

    @Override
    public void remove(final K key) {
        Objects.requireNonNull(key, "key");
        _mutationLock.lock();

        try {
            final Integer slotToRemove = _slotByKey.get(key);
            // Removing an absent key changes nothing and is counted as a remove miss.
            if (slotToRemove == null) {
                _removeMissCount.increment();
                return;
            }

            final int lastSlot = _size - 1;
            // An entry in the last slot needs no move: the slot is cleared and size drops by one.
            if (slotToRemove == lastSlot) {
                _slotByKey.remove(key, slotToRemove);
                _entries.set(lastSlot, null);
                _size = lastSlot;
                _removeCount.increment();
                return;
            }

            // Otherwise the last entry fills the hole to keep occupied slots contiguous: with [A,
            // B, C], removing A moves C to slot 0, clears slot 2 and leaves size 2.
            final ClientCacheEntry<K, V> lastEntry = _entries.get(lastSlot);
            if (lastEntry == null) {
                throw new IllegalStateException("last occupied slot was null.");
            }

            // The array is written before the map, so lastEntry stays readable through both its
            // old slot and its new one until the old slot is cleared.
            _entries.set(slotToRemove, lastEntry);
            // Conditional replace checks that the map still pointed lastEntry's key at lastSlot;
            // if not, index and array disagree and an exception is thrown.
            final boolean moved = _slotByKey.replace(lastEntry.getKey(), lastSlot, slotToRemove);
            if (!moved) {
                throw new IllegalStateException("last entry index was missing.");
            }

            // Until this mapping goes, get for the removed key finds slotToRemove holding
            // lastEntry and treats the key mismatch as a miss.
            _slotByKey.remove(key, slotToRemove);
            _entries.set(lastSlot, null);
            _size = lastSlot;
            _removeCount.increment();
        } finally {
            _mutationLock.unlock();
        }
    }

    @Override
    public ClientCacheEntry<K, V> get(final K key) {
        Objects.requireNonNull(key, "key");
        _readCount.increment();

        // The slot is looked up first and its contents checked after, since a locked mutation may
        // run between the two steps.
        final Integer slot = _slotByKey.get(key);
        if (slot == null) {
            _missCount.increment();
            return null;
        }

        final ClientCacheEntry<K, V> entry = _entries.get(slot);
        // A cleared slot, or one now holding another key, means the mapping was stale, counted as
        // a miss.
        if (entry == null || !key.equals(entry.getKey())) {
            _missCount.increment();
            return null;
        }

        _hitCount.increment();
        return entry;
    }

    public int size() {
        return _size;
    }

    public int maximumSize() {
        return _maximumSize;
    }

    public long evictionCount() {
        return _evictionCount.sum();
    }

    /**
     * Empties all occupied slots and the index under the lock; counters are left unchanged, so
     * cleared entries count neither as removals nor as evictions.
     */
    public void clear() {
        _mutationLock.lock();

        try {
            for (int i = 0; i < _size; i++) {
                _entries.set(i, null);
            }

            _slotByKey.clear();
            _size = 0;
        } finally {
            _mutationLock.unlock();
        }
    }

    @Override
    public ClientCacheStats getStats() {
        // The last two values are the entry count and the capacity in entries.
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
                _size, _maximumSize);
    }
}
