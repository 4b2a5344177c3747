/*
 * Decodes an object metadata record sent by the server into Java values that do not change
 * afterwards. deserialize splits the byte array into the fixed SossObjMetadata header and the
 * bytes that follow it, then passes both to the constructor. The constructor converts the raw
 * fields: numeric codes become enums by ordinal, second counts become Durations, and parent keys
 * are gathered from the inline list and from the trailing bytes through the supplied KeyEncoder.
 * Every field is set once in the constructor and is only read after that.
 */
package com.evtania.client.caching;

import com.evtania.client.messaging.messages.IndexCollection;
import com.evtania.client.messaging.messages.MessageDeserializationException;
import com.evtania.client.messaging.messages.SossObjKey;
import com.evtania.client.messaging.messages.SossObjMetadata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class CachedObjectMetadataImpl<K> extends CachedObjectMetadata<K> {
    private final long _createTime, _updateTime, _objectSize;
    private final boolean _isProxy, _allowRemoteAccess, _allowReplication;
    private final TimeoutType _timeoutType;
    private final Duration _timeout;
    private final GeoServerCoherencyPolicy _geoServerCoherencyPolicy;
    private final IndexCollection _indexCollection;
    private final Duration _backingStoreEventInterval;
    private final BackingStoreMode _backingStoreMode;
    private final Set<K> _parentKeys;
    private final PreemptionPriority _preemptionPriority;
    private final long _numObjectReads;
    private final long _numObjectUpdates;

    public CachedObjectMetadataImpl(KeyEncoder<K> keyEncoder, SossObjMetadata metadata, byte[] parentsList) {
        _createTime = metadata.getCreate_tm();
        _updateTime = metadata.getUpdate_tm();
        _isProxy = metadata.getIs_proxy() == 1;
        _allowRemoteAccess = metadata.getAllow_remote();
        _allowReplication = metadata.getAllow_repl();
        _objectSize = metadata.getSize();
        // Enum codes are used as indexes into values(), so the server's numbering must match the
        // declaration order of each enum; a code past the end throws
        // ArrayIndexOutOfBoundsException.
        _timeoutType = TimeoutType.values()[metadata.getAbsolute_timeout()];
        // The raw timeout and the backing-store interval are whole seconds; for example, a raw
        // value of 240 becomes a 4-minute Duration.
        _timeout = Duration.ofSeconds(metadata.getTimeout());
        _geoServerCoherencyPolicy = GeoServerCoherencyPolicy.values()[metadata.getCoherency_policy()];
        _indexCollection = new IndexCollection();
        _backingStoreEventInterval = Duration.ofSeconds(metadata.getBackstore_timeout());
        _backingStoreMode = BackingStoreMode.values()[metadata.getBackstore_mode()];
        _parentKeys = new HashSet<>();
        // Reads come from param0 and updates from param1; swapping the two sources would swap the
        // two counters.
        _numObjectReads = metadata.getParam0();
        _numObjectUpdates = metadata.getParam1();
        // When the server flag allows LRU eviction the priority is Normal; when it does not, the
        // object is NotRemovable.
        _preemptionPriority = metadata.getAllow_lru() ? PreemptionPriority.Normal : PreemptionPriority.NotRemovable;

        for (SossObjKey key : metadata.getParent_list()) {
            // Null placeholder keys in the inline list are skipped, so they never become parent
            // entries.
            if (!key.isNullKey())
                _parentKeys.add(keyEncoder.fromBytes(key.getKeyBytes()));
        }

        // parents beyond the inline list are carried in the trailing bytes
        int numParents = metadata.getNum_parents();
        // The trailing bytes are read only when more than two parents are reported; with two or
        // fewer, the inline list is the only source, and the HashSet drops any key that appears in
        // both.
        if (parentsList != null && numParents > 2) {
            // Keys in the trailing buffer are parsed in the platform's native byte order.
            Iterator<ObjectKey> keyIterator = SossObjKey.getIterator(ByteBuffer.wrap(parentsList).order(ByteOrder.nativeOrder()));
            while (keyIterator.hasNext())
                _parentKeys.add(keyEncoder.fromBytes(keyIterator.next().getKeyBytes()));
        }
    }

    @Override
    public long getCreateTime() {
        return _createTime;
    }

    @Override
    public long getUpdateTime() {
        return _updateTime;
    }

    @Override
    public boolean isProxy() {
        return _isProxy;
    }

    @Override
    public boolean getAllowRemoteAccess() {
        return _allowRemoteAccess;
    }

    @Override
    public boolean getAllowReplication() {
        return _allowReplication;
    }

    @Override
    public long getObjectSize() {
        return _objectSize;
    }

    @Override
    public TimeoutType getTimeoutType() {
        return _timeoutType;
    }

    @Override
    public Duration getTimeout() {
        return _timeout;
    }

    @Override
    public GeoServerCoherencyPolicy getGeoServerCoherencyPolicy() {
        return _geoServerCoherencyPolicy;
    }

    @Override
    public Duration getBackingStoreEventInterval() {
        return _backingStoreEventInterval;
    }

    @Override
    public BackingStoreMode getBackingStoreMode() {
        return _backingStoreMode;
    }

    @Override
    public Set<K> getParentKeys() {
        // Returns the set held by this object itself, so any change made through it shows in later
        // calls.
        return _parentKeys;
    }

    @Override
    public PreemptionPriority getPreemptionPriority() {
        return _preemptionPriority;
    }

    @Override
    public long getNumObjectUpdates() {
        return _numObjectUpdates;
    }

    @Override
    public long getNumObjectReads() {
        return _numObjectReads;
    }

    public static <K> CachedObjectMetadataImpl<K> deserialize(KeyEncoder<K> encoder, byte[] serializedMetadata) {
        SossObjMetadata metadata = null;
        try {
            metadata = SossObjMetadata.get(serializedMetadata);
            // Everything after the header goes to the constructor; for example, a 100-byte array
            // with an 80-byte header yields a 20-byte copy.
            byte[] copy = new byte[serializedMetadata.length - metadata.size()];
            System.arraycopy(serializedMetadata, metadata.size(), copy, 0, copy.length);
            return new CachedObjectMetadataImpl<>(encoder, metadata, copy);
        } catch (MessageDeserializationException e) {
            // Only parse errors are rewrapped as IllegalArgumentException; any other runtime
            // exception thrown while decoding propagates unchanged.
            throw new IllegalArgumentException("Could not deserialize object metadata", e);
        }
    }
}
