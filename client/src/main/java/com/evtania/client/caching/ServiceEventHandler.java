/*
 * Contract exposing an application id, a key encoder and a grid connection, plus switches for
 * read-through, asynchronous read-through and asynchronous write-through.
 */
package com.evtania.client.caching;

import com.evtania.client.GridConnection;

public interface ServiceEventHandler<K, V> {
    int getAppId();
    KeyEncoder<K> getKeyEncoder();
    void enableAsyncWriteThrough(boolean asyncWriteThrough);
    void enableAsyncReadThrough(boolean asyncReadThrough);
    void enableReadThrough(boolean readThrough);
    GridConnection getGridConnection();
}
