/*
 * Holds an immutable byte value of at most 32 bytes, used as an index key. Primitives, dates and
 * UUIDs are converted by BitConverter, and strings are reduced to a SHA-256 digest. Equality and
 * hashing treat the bytes as zero-padded to 32. Serialized form is a short length followed by the
 * bytes; the static deserialize is how outside code reads a value back.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.util.BitConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

public final class IndexValue implements Externalizable // Immutable
{
    private static final long serialVersionUID = 1L;
    /**
     * Shorter values count as padded with zeros to this length in equals, hashCode and getBytes.
     */
    public static final int MaxValueByteLength = 32;
    private byte[] _value;
    /**
     * One digest per thread, because a MessageDigest keeps state between updates.
     */
    private static final ThreadLocal<MessageDigest> _messageDigest = new ThreadLocal<MessageDigest>();

    /**
     * Note: Constructor should only be used for Deserialization Purposes
     */
    private IndexValue()
    {
        this._value = null;
    }

    public IndexValue(boolean value)
    {
        _value = BitConverter.getBytes(value);
    }

    public IndexValue(Date value)
    {
        _value = BitConverter.getBytes(value);
    }

    public IndexValue(UUID value)
    {
        _value = BitConverter.getBytes(value);
    }

    public IndexValue(int value)
    {
        _value = BitConverter.getBytes(value);
    }

    public IndexValue(long value)
    {
        _value = BitConverter.getBytes(value);
    }

    /**
     * Any string length fits, since the SHA-256 digest is always 32 bytes. Each char is fed as its
     * low byte then its high byte, so "A" is digested as 0x41, 0x00.
     */
    public IndexValue(String value)
    {
        try
        {
            final MessageDigest md = getMessageDigest();
            final ByteArrayOutputStream sink = new ByteArrayOutputStream(IndexValue.MaxValueByteLength);
            final DataOutputStream out = new DataOutputStream(new DigestOutputStream(sink, md));
            // Hash each character as two little-endian bytes
            for (int i = 0; i < value.length(); i++)
            {
                char ch = value.charAt(i);
                out.writeByte(ch & 0xFF);
                out.writeByte((ch >>> 8) & 0xFF);
            }
            out.flush();
            // digest() also resets this thread's digest for the next string.
            _value = md.digest();
        }
        catch (IOException e)
        {
            // The stream writes only to memory, so no IOException is expected here.
            throw new AssertionError(e);
        }
    }

    /**
     * Keeps its own copy, so later changes to the caller's array do not alter this value.
     */
    public IndexValue(byte[] value)
    {
        if (null == value) throw new NullPointerException("value must not be null.");

        if (value.length > MaxValueByteLength)
            throw new IllegalArgumentException("byte array must have length less than or equal to 32");

        this._value = new byte[value.length];
        System.arraycopy(value, 0, this._value, 0, value.length);
    }

    public IndexValue(byte[] value, int position, int length)
    {
        if (null == value) throw new NullPointerException("value must not be null.");
        if (position < 0) throw new IllegalArgumentException("position cannot be negative");
        if (length > MaxValueByteLength) throw new IllegalArgumentException("count must be less than or equal to 32");
        // For example, position 30 with length 4 on a 32-byte array gives 34 > 32 and is rejected.
        if (position + length > value.length) throw new IllegalArgumentException("byte array length less than position + count");

        this._value = new byte[length];
        System.arraycopy(value, position, this._value, 0, length);
    }

    /**
     * Writes only the stored bytes, not the padding; dest needs _value.length free bytes starting
     * at index.
     */
    public void CopyTo(byte[] dest, int index)
    {
        System.arraycopy(_value, 0, dest, index, _value.length);
    }

    /**
     * Always returns 32 bytes: the stored bytes followed by zeros.
     */
    public byte[] getBytes()
    {
        byte[] bytes = new byte[MaxValueByteLength];
        System.arraycopy(_value, 0, bytes, 0, _value.length);
        return bytes;
    }

    @Override
    public int hashCode()
    {
        // Null only for an instance made for deserialization before readExternal has filled it.
        if (_value == null) return 0;

        int result = 1;
        // Hashes the zero-padded form to stay consistent with equals, so [1] and [1, 0] get the
        // same hash.
        for (int i = 0; i < MaxValueByteLength; i++)
        {
            byte element = (i < _value.length ? _value[i] : (byte)0);
            result = 31 * result + element;
        }
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        final IndexValue other = (IndexValue) obj;

        // Compares the zero-padded forms, so values that differ only in trailing zero bytes are
        // equal.
        for (int i = 0; i < MaxValueByteLength; i++)
        {
            byte thisElement = (i < _value.length ? _value[i]          : (byte)0);
            byte otherElement = (i < other._value.length ? other._value[i] : (byte)0);

            if (thisElement != otherElement) return false;
        }
        return true;
    }

    private static MessageDigest getMessageDigest()
    {
        if (_messageDigest.get() == null)
        {
            MessageDigest md;
            try
            {
                md = MessageDigest.getInstance("SHA-256");
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new AssertionError(e);
            }
            _messageDigest.set(md);
        }
        return _messageDigest.get();
    }

    public static IndexValue deserialize(ObjectInput in) throws IOException
    {
        IndexValue iv = new IndexValue();
        iv.readExternal(in);
        return iv;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException
    {
        // A value can be read into a fresh instance only once; an instance that already holds
        // bytes is never overwritten.
        if (null != _value)
            throw new IllegalStateException("IndexValues are immutable");
        // The length prefix is read as the short that writeExternal wrote.
        _value = new byte[in.readShort()];
        in.readFully(_value);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeShort(_value.length);
        out.write(_value);
    }
}
