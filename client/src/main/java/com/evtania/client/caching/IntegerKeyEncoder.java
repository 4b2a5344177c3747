package com.evtania.client.caching;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IntegerKeyEncoder extends KeyEncoder<Integer> {
    @Override
    public Integer fromBytes(byte[] keyAsBytes) {
        return ByteBuffer.wrap(keyAsBytes, 28, 4).order(ByteOrder.nativeOrder()).getInt(); // Java uses big-endian format for serialization; need to override this or save raw bytes
    }

    @Override
    public KeyEncodingResult encode(Integer key) {
        // Builds a 32-byte key: the int at offset 28, the value 5 at offset 4, zeros elsewhere.
        // fromBytes reads offset 28 back in the same native order.
        byte[] keyBytes = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder()).putInt(28, key).putInt(4, 5).array();
        return new KeyEncodingResult(keyBytes);
    }
}
