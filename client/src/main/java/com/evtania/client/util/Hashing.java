/*
 * Turns a long or a byte array into a non-negative 64-bit hash. Array bytes are folded in one at a
 * time by xor and multiply, and the folded value then goes through the same mixing steps as a
 * single long.
 */
package com.evtania.client.util;

public class Hashing {

    /**
     * Mixes all bits of value; the result is never negative.
     */
    public static long getHash(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return value & Long.MAX_VALUE;
    }

    public static long getHash(byte[] bytes) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : bytes) {
            hash = (hash ^ (b & 0xFF)) * 0x100000001b3L;
        }
        return getHash(hash);
    }
}
