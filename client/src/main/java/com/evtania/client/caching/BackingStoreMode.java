/*
 * Maps lowercase mode names to three backing-store modes, each carrying a fixed byte code that
 * get() returns.
 */
package com.evtania.client.caching;

public enum BackingStoreMode {
    None((byte)0),
    RefreshAhead((byte)1),
    WriteBehind((byte)2);

    final byte _value;
    BackingStoreMode(byte value) {
        _value = value;
    }

    public byte get() {
        return _value;
    }

    /**
     * Matching is exact and case-sensitive, so "RefreshAhead" throws; a null value throws
     * NullPointerException.
     */
    public static BackingStoreMode fromString(String value) {
        switch(value) {
            case "none":
                return None;
            case "refreshahead":
                return RefreshAhead;
            case "writebehind":
                return WriteBehind;
            default:
                throw new IllegalStateException("Unexpected BackingStoreMode value: " + value);
        }
    }
}
