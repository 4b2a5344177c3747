/*
 * Decodes a list of encoded object keys into typed keys, all at once in the constructor, and then
 * iterates over the stored result. String-key encoders may need a synchronous grid request per key
 * through StringKeyCache, so those keys are decoded in parallel on a temporary thread pool; any
 * other encoder decodes inline. Both paths keep the input key order.
 */
package com.evtania.client.caching;

import com.evtania.client.messaging.messages.SossKeyList;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class TypedKeyList<K> implements Iterable<K> {
    private KeyEncoder<K> _keyEncoder;
    private List<K> _keyList;
    ExecutorService _stringKeyRetrievalService;

    public TypedKeyList(SossKeyList keyList, KeyEncoder<K> encoder){
        _keyEncoder = encoder;
        _keyList = new LinkedList<>();

        // Only these two encoders take the pooled path; for StringKeyEncoder, fromBytes can fall
        // back to a blocking grid read when the local string cache misses.
        if (_keyEncoder instanceof StringKeyEncoder || _keyEncoder instanceof LegacyStringKeyEncoder) {
            // launch the threads to retrieve each string key in parallel.
            _stringKeyRetrievalService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "StringKeyRetrievalService");
                    t.setDaemon(true);
                    return t;
                }
            });

            // Futures are kept in submission order and joined in that same order, so _keyList
            // matches the input order even though the retrievals run concurrently.
            List<Future<K>> futures = new LinkedList<>();
            for (ObjectKey key : keyList) {
                Future<K> keyFuture = _stringKeyRetrievalService.submit(new StringKeyRetriever(key, _keyEncoder));
                futures.add(keyFuture);
            }

            // wait for all the futures to be done - this is a blocking operation.
            for (Future<K> keyFuture : futures) {
                try {
                    _keyList.add(keyFuture.get());
                } catch (Exception e) {
                    // The first failed or interrupted retrieval stops the pool and aborts
                    // construction, so no partial list is ever returned.
                    _stringKeyRetrievalService.shutdownNow();
                    // hard error if we cannot retrieve any string key
                    throw new IllegalStateException(e);
                }
            }

            // Each instance builds its own pool and shuts it down once every key is collected, so
            // no threads outlive the constructor.
            _stringKeyRetrievalService.shutdownNow();
        }
        else {
            for (ObjectKey key : keyList) {
                _keyList.add(_keyEncoder.fromBytes(key.getKeyBytes()));
            }
        }
    }

    @Override
    public Iterator<K> iterator() {
        return _keyList.iterator();
    }

    /**
     * Wraps the decoding of one key so that it can be submitted to the pool and return its typed
     * key through a Future.
     */
    public class StringKeyRetriever implements Callable<K> {
        ObjectKey _key;
        KeyEncoder<K> _keyEncoder;

        public StringKeyRetriever(ObjectKey key, KeyEncoder<K> encoder) {
            this._key = key;
            this._keyEncoder = encoder;
        }

        @Override
        public K call() throws Exception {
            return _keyEncoder.fromBytes(_key.getKeyBytes());
        }
    }
}
