/*
 * Integer-key encoder under the KeyEncoder contract; callers of encode or fromBytes get null back,
 * not bytes or a key.
 */
package com.evtania.client.caching;

// Placeholder encoder; both methods return null.
class PartitionObjectKeyEncoder extends KeyEncoder<Integer> {
    public PartitionObjectKeyEncoder() {}

    @Override
    public Integer fromBytes(byte[] key) {
        return null;
    }

    @Override
    public KeyEncodingResult encode(Integer key) {
        return null;
    }
}
