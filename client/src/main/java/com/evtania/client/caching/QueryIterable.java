package com.evtania.client.caching;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class QueryIterable<K, V> implements Iterable<V>{

    final List<K> _keys;
    final Cache<K, V> _cache;
    final Logger _logger = LogManager.getLogger(QueryIterable.class.getName());

    QueryIterable(final Cache<K, V> cache, final List<K> keys) {
        _cache = cache;
        _keys = keys;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            @Override
            public boolean hasNext() {
                // Each next() removes the head of the shared key list, so the iterable can be
                // walked only once and every iterator drains the same list.
                return !_keys.isEmpty();
            }

            @Override
            public V next() {
                try {
                    CacheResponse<K, V> response = _cache.read(_keys.get(0));
                    _keys.remove(0);
                    return response.getValue();
                } catch (CacheException e) {
                    // The checked exception cannot pass the java iterator interface, so it is
                    // wrapped; the key stays at the head of the list for a later next().
                    _logger.warn(e.getMessage());
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
