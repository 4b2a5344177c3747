/*
 * Adds three things to the Struct base: a thread-safe use counter, bulk copies of this struct's
 * bytes between its backing array and a ByteBuffer, and small wrapper classes that give javolution
 * members plain get and set accessors. The protected array overloads build the signed javolution
 * members as a laid-out array and then wrap each one. As a result, the wrappers read and write the
 * struct's own bytes.
 */
package com.evtania.client.messaging.messages;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Struct that copies itself to and from a ByteBuffer and counts its uses for the recyclers.
 */
public class SossStruct extends Struct implements ResourceAllocationValidator
{
    /**
     * Backs the ResourceAllocationValidator methods. The AtomicInteger keeps concurrent increments
     * and decrements from being lost, and each call returns the new count.
     */
    private final AtomicInteger _useCount = new AtomicInteger();

    @Override
    public int incrementUseCount()
    {
        return _useCount.incrementAndGet();
    }

    @Override
    public int decrementUseCount()
    {
        return _useCount.decrementAndGet();
    }

    /**
     * Writes size() bytes at the buffer's position and advances it.
     */
    public void serialize(ByteBuffer buf)
    {
        // Copies out of array(), which is the outermost struct's array, starting at this struct's
        // own offset, so an inner struct writes only its own bytes. The put throws
        // BufferOverflowException when fewer than size() bytes remain in buf.
        buf.put(array(), getByteBufferPosition(), size());
    }

    /**
     * Reads size() bytes from the buffer's position and advances it.
     */
    public void deserialize(ByteBuffer buf)
    {
        // The get throws BufferUnderflowException when buf holds fewer than size() bytes. The
        // bytes land in the shared array, so the outer struct sees them too.
        buf.get(array(), getByteBufferPosition(), size());
    }

    protected Int8[] array(Int8[] members)
    {
        // javolution lays out the Signed8 members in order. Each Int8 then wraps the member at the
        // same index, overwriting whatever the caller's array held.
        Signed8[] signed = array(new Signed8[members.length]);
        for (int i = 0; i < members.length; i++)
        {
            members[i] = new Int8(signed[i]);
        }
        return members;
    }

    protected Int32[] array(Int32[] members)
    {
        Signed32[] signed = array(new Signed32[members.length]);
        for (int i = 0; i < members.length; i++)
        {
            members[i] = new Int32(signed[i]);
        }
        return members;
    }

    public class Int8
    {
        private final Signed8 _member;

        Int8(Signed8 member)
        {
            _member = member;
        }

        public byte get()
        {
            return _member.get();
        }
    }

    public class Int16
    {
        private final Signed16 _member = new Signed16();

        public short get()
        {
            return _member.get();
        }

        public void set(short value)
        {
            _member.set(value);
        }
    }

    public class Int32
    {
        private final Signed32 _member;

        public Int32()
        {
            this(null);
        }

        Int32(Signed32 member)
        {
            // The public constructor gets a new Signed32 of the enclosing struct. The package
            // constructor wraps a member that array already laid out.
            _member = member != null ? member : new Signed32();
        }

        public int get()
        {
            return _member.get();
        }

        public void set(int value)
        {
            _member.set(value);
        }
    }

    public class UInt32
    {
        private final Unsigned32 _member = new Unsigned32();

        /**
         * 0 to 2^32-1.
         */
        public long get()
        {
            return _member.get();
        }

        /**
         * Keeps the low 32 bits.
         */
        public void set(long value)
        {
            // For example, set(-1) stores 0xFFFFFFFF and get then returns 4294967295, while
            // set(0x100000005L) stores 5.
            _member.set(value & 0xFFFFFFFFL);
        }
    }

    public class EnumWithInt32Value<E extends Enum<E> & HasValue<Integer>>
    {
        private final Signed32 _member = new Signed32();
        private final EnumWithValueHelper<Integer, E> _helper;

        public EnumWithInt32Value(Class<E> enumClass)
        {
            // The helper comes from the enum class and maps a stored int back to its constant.
            _helper = EnumWithValueHelper.getHelper(enumClass);
        }

        /**
         * Null for a value no constant has.
         */
        public E get()
        {
            return _helper.valueToEnum(_member.get());
        }

        public void set(E value)
        {
            _member.set(value.value());
        }
    }
}
