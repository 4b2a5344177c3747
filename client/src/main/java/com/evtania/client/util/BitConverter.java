/*
 * Turns primitives, UUIDs, dates and text into byte arrays and derives SHA-256 based keys and ids.
 * Every numeric conversion goes through the private buffer helper, and every hash goes through
 * sha256. Two text encodings are in play: UTF-8 for getBytes(String) and hashStringOneInt, and
 * UTF-16LE for hashString(String) and the Unicode pair. The same text therefore hashes differently
 * through those two paths.
 */
package com.evtania.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

/**
 * Conversions between values and their little-endian bytes, and the hashes used for keys and ids.
 * String hashes are SHA-256 digests: hashString gives all 32 digest bytes, hashStringOneInt the
 * first four read as a little-endian int.
 */
public class BitConverter {

    /**
     * Every multi-byte put and get on this buffer is little-endian, which is why getBytes(1) gives
     * 01 00 00 00.
     */
    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so the checked exception is only rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * SHA-256 of the UTF-8 bytes, first four bytes as a little-endian int.
     */
    public static int hashStringOneInt(String s) {
        // All 32 digest bytes fit the buffer and getInt(0) reads bytes 0 to 3, so a digest
        // starting 01 02 03 04 gives 0x04030201.
        return buffer(32).put(sha256(getBytes(s))).getInt(0);
    }

    /**
     * An ordinary app id, 0 to 0x0FFFFFFE: the unsigned hashStringOneInt modulo 0x0FFFFFFF.
     */
    public static int hashAppName(String appName) {
        // The mask reads the int as unsigned before the modulo, so -1 becomes 4294967295 and maps
        // to 15 instead of a negative id.
        return (int) ((hashStringOneInt(appName) & 0xFFFFFFFFL) % 0x0FFFFFFF);
    }

    /**
     * Combines two ints into a well mixed int.
     */
    public static int Hash_hash(int a, int b) {
        // Int overflow wraps, so the result can be negative. The order of the arguments matters:
        // (1, 0) starts the mixing from 0x9E3779B1 and (0, 1) from 1.
        int h = a * 0x9E3779B1 + b;
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }

    /**
     * 32 key bytes: SHA-256 of the string's UTF-16LE bytes.
     */
    public static byte[] hashString(String s) {
        return hashString(getBytesUnicode(s));
    }

    /**
     * 32 key bytes: SHA-256 of the bytes.
     */
    public static byte[] hashString(byte[] bytes) {
        return sha256(bytes);
    }

    public static byte[] getBytes(boolean value) {
        return new byte[] { (byte) (value ? 1 : 0) };
    }

    /**
     * UTF-8.
     */
    public static byte[] getBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(int value) {
        return buffer(4).putInt(value).array();
    }

    public static byte[] getBytes(long value) {
        return buffer(8).putLong(value).array();
    }

    public static byte[] getBytes(double value) {
        return buffer(8).putDouble(value).array();
    }

    /**
     * 16 bytes: the least significant long, then the most significant one.
     */
    public static byte[] getBytes(UUID value) {
        // Each long is itself written little-endian.
        return buffer(16).putLong(value.getLeastSignificantBits()).putLong(value.getMostSignificantBits()).array();
    }

    /**
     * Milliseconds since the epoch as a long.
     */
    public static byte[] getBytes(Date value) {
        return getBytes(value.getTime());
    }

    /**
     * The value as a two-byte char.
     */
    public static byte[] getBytesChar(int value) {
        // The cast keeps only the low 16 bits: 0x12345 gives the bytes 45 23.
        return buffer(2).putChar((char) value).array();
    }

    public static byte[] getBytesUnicode(String value) {
        return value.getBytes(StandardCharsets.UTF_16LE);
    }

    public static String getStringFromUnicode(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    public static byte[] serializeObject(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered data, so toByteArray must come after this block.
        // An object that is not Serializable fails here with an IOException.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    public static long getLong(byte[] bytes, int offset) {
        // Reads eight bytes from offset and throws IndexOutOfBoundsException when fewer remain.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong(offset);
    }
}
