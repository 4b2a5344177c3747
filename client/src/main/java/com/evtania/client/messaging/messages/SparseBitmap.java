/*
 * Only the package-private set changes a bitmap. Or and clear clone this bitmap's bits before
 * combining, so neither operand is modified and each call returns a fresh bitmap.
 */
package com.evtania.client.messaging.messages;

import java.io.Serializable;
import java.util.BitSet;

/**
 * A set of bit numbers (tags mapped to bits by a TagMap). Or and clear return new bitmaps.
 */
public class SparseBitmap implements Serializable
{
    private static final long serialVersionUID = 1;

    private final BitSet _bits;

    public SparseBitmap()
    {
        this(new BitSet());
    }

    private SparseBitmap(BitSet bits)
    {
        _bits = bits;
    }

    /**
     * Sets bit n of a bitmap being built (TagMap).
     */
    void set(int n)
    {
        _bits.set(n);
    }

    public SparseBitmap Or(SparseBitmap other)
    {
        BitSet bits = (BitSet) _bits.clone();
        bits.or(other._bits);
        return new SparseBitmap(bits);
    }

    /**
     * This bitmap without the bits set in other.
     */
    public SparseBitmap clear(SparseBitmap other)
    {
        BitSet bits = (BitSet) _bits.clone();
        bits.andNot(other._bits);
        return new SparseBitmap(bits);
    }

    /**
     * True when every bit of other is also set here. For example, {1,3,5} matches all of {3,5} but
     * not {3,6}, and an empty other always matches.
     */
    public boolean matchesAll(SparseBitmap other)
    {
        BitSet missing = (BitSet) other._bits.clone();
        missing.andNot(_bits);
        return missing.isEmpty();
    }

    public boolean matchesAny(SparseBitmap other)
    {
        // Returns false whenever either bitmap is empty.
        return _bits.intersects(other._bits);
    }

    /**
     * Bit n is bit (n % 8) of byte n / 8; trailing zero bytes are left out.
     */
    public byte[] getBytes()
    {
        // For example, bits 0 and 9 give the bytes {0x01, 0x02}, and an empty bitmap gives an
        // empty array.
        return _bits.toByteArray();
    }
}
