package com.evtania.client.caching;

import com.evtania.client.util.BitConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class UuidKeyEncoder extends KeyEncoder<UUID> {

    /**
     * Attempts to reconstruct a UUID key from an encoded byte array.
     * @param keyAsBytes the byte array to be converted.
     * @return returns an attempt to a UUID from a key byte array
     */
    @Override
    public UUID fromBytes(byte[] keyAsBytes) {
        byte[] key = ByteBuffer.wrap(keyAsBytes).order(ByteOrder.nativeOrder()).array();
        // Reads longs at offsets 24 and 16, where encode put the UUID bytes, so the input must be
        // at least 32 bytes.
        return new UUID(BitConverter.getLong(key, 24), BitConverter.getLong(key,16));
    }

    /**
     * Encodes a UUID key to a byte array
     * @param key the UUID to be encoded
     * @return the encoded byte array
     */
    @Override
    public KeyEncodingResult encode(UUID key) {
        byte[] keyAsBytes = BitConverter.getBytes(key);

        // Builds a 32-byte key: byte 4 is set to 9, bytes 16 to 31 receive the UUID bytes, and the
        // rest stay zero.
        byte[] paddedKey = ByteBuffer.allocate(32).put(4 /* offset */, (byte)9 ).array();

        // d runs 16 to 31 while s runs 0 to 15, so keyAsBytes needs at least 16 bytes.
        for (int d = 16, s = 0; d < paddedKey.length; d++, s++) {
            paddedKey[d] = keyAsBytes[s];
        }

        byte[] keyBytes = ByteBuffer.wrap(paddedKey).order(ByteOrder.nativeOrder()).array();
        return new KeyEncodingResult(keyBytes);
    }
}
