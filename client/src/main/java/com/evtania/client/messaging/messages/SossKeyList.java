/*
 * Reads a key-list reply: the constructor takes the first two native-order ints as reserved and
 * key count, and iteration walks the keys after them by giving SossObjKey.getIterator a buffer
 * positioned past that header. The byte array is kept rather than copied, so later changes to it
 * show up in later iterations.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.ObjectKey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

/**
 *
 * Represents a lightweight "list" of SossObjectKeys, useful for retrieving the keys that match a query.
 */
public class SossKeyList extends javolution.io.Struct implements Iterable<ObjectKey>{

    private final javolution.io.Struct.Signed32 reserved = new javolution.io.Struct.Signed32();
    private final javolution.io.Struct.Signed32 num_keys = new javolution.io.Struct.Signed32();

    byte [] _bytes;

    int _initialObjKeyPosition;

    private SossKeyList(byte [] bytes)
    {
        // Arrays shorter than 8 bytes make getInt throw BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        this.reserved.set(buf.getInt());
        this.num_keys.set(buf.getInt());
        _bytes = bytes;
        // Always 8 here, after two 4-byte reads.
        _initialObjKeyPosition = buf.position();
    }

    @Override
    public Iterator<ObjectKey> iterator() {
        ByteBuffer buf = ByteBuffer.wrap(_bytes);
        buf.position(_initialObjKeyPosition);
        return SossObjKey.getIterator(buf);
    }

    public int getKeyCount() {
        return num_keys.get();
    }

    public static SossKeyList deserialize(byte[] bytes) {
        return new SossKeyList(bytes);
    }

}
