/*
 * Passes byte-array keys through unchanged, accepting only lengths 1 to 32 when encoding.
 */
package com.evtania.client.caching;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteArrayKeyEncoder extends KeyEncoder<byte[]> {

    @Override
    public byte[] fromBytes(byte[] keyAsBytes) {
        // Setting byte order never reorders bytes; array() returns the same backing array that was
        // passed in.
        return (ByteBuffer.wrap(keyAsBytes).order(ByteOrder.nativeOrder())).array();
    }

    @Override
    public KeyEncodingResult encode(byte[] key) {

        // Example: a 32-byte key is accepted, while an empty or 33-byte key throws.
        if ((key.length  <= 32) && ( key.length > 0) ) {
            return new KeyEncodingResult( ( ByteBuffer.wrap(key).order(ByteOrder.nativeOrder())).array() );
        } else {
            throw new IllegalStateException("byte[] keys must be <=: 32- actual length: " + key.length);
        }
    }
}
