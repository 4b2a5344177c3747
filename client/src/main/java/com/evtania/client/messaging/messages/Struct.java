/*
 * array() follows outer() links up to the outermost struct. If that struct's buffer has no array,
 * it copies the struct's bytes into a new heap buffer and installs it at position 0. Every later
 * call on that struct or any inner struct then returns the same array. The factory overload fills
 * null slots before handing the array to javolution for layout.
 */
package com.evtania.client.messaging.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base of the wire structs: javolution's Struct with little-endian members and natural alignment.
 * A standalone struct keeps its bytes in a heap array of exactly size() bytes; inner structs share
 * the array of their outermost struct.
 */
public class Struct extends javolution.io.Struct
{
    public interface InstanceFactory<T>
    {
        T createInstance();
    }

    @Override
    public ByteOrder byteOrder()
    {
        return ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * The backing array, shared by this struct, its outer struct and its inner structs. This struct
     * starts at getByteBufferPosition() in it.
     */
    public byte[] array()
    {
        javolution.io.Struct top = this;
        while (top.outer() != null)
        {
            top = top.outer();
        }
        // Locking the outermost struct means concurrent first calls from any of its inner structs
        // install only one heap buffer; a later caller finds hasArray true.
        synchronized (top)
        {
            ByteBuffer buffer = top.getByteBuffer();
            if (!buffer.hasArray())
            {
                // javolution starts a struct on a direct buffer; move its bytes to a heap one.
                ByteBuffer source = buffer.duplicate();
                // Only this struct's window of size() bytes is copied, so the new array is exactly
                // that long and the struct's offsets in it start at 0.
                source.position(top.getByteBufferPosition()).limit(top.getByteBufferPosition() + top.size());
                buffer = ByteBuffer.allocate(top.size()).order(top.byteOrder()).put(source);
                top.setByteBuffer(buffer, 0);
            }
            return buffer.array();
        }
    }

    /**
     * Fills the empty elements from the factory, then lays them out as inner structs.
     */
    protected <S extends javolution.io.Struct> S[] array(S[] structs, InstanceFactory<S> factory)
    {
        for (int i = 0; i < structs.length; i++)
        {
            if (structs[i] == null)
            {
                // Elements already present are kept. javolution's array then lays out every
                // element, in index order, as an inner struct.
                structs[i] = factory.createInstance();
            }
        }
        return array(structs);
    }
}
