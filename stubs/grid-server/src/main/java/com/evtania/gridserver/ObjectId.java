// Part of a stand-in for the grid server (not the real server): identity of an object, app id plus the 32 key bytes.
package com.evtania.gridserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class ObjectId {
    // Offsets inside a 40-byte key.
    static final int APP_ID = 0;
    static final int FLAGS = 4;
    static final int EXT_OBJ_ID = 8;
    static final int OBJ_ID = 24;

    static final int FLAG_USE_EXT_ID = 0x02;
    static final int FLAG_SELECT_PART = 0x20;

    private final int appId;
    private final byte[] id;

    public ObjectId(int appId, byte[] id) {
        this.appId = appId;
        this.id = id;
    }

    // The identity of a 40-byte wire key.
    public static ObjectId of(byte[] key) {
        return new ObjectId(appIdOf(key), Arrays.copyOfRange(key, EXT_OBJ_ID, Frame.KEY_SIZE));
    }

    public static int appIdOf(byte[] key) {
        return ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN).getInt(APP_ID);
    }

    public static int flagsOf(byte[] key) {
        return ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN).getShort(FLAGS) & 0xFFFF;
    }

    // The same id under another app id (e.g. the key-string lookup app).
    public ObjectId withAppId(int otherAppId) {
        return new ObjectId(otherAppId, id);
    }

    public int appId() {
        return appId;
    }

    // Partition (0..1023) of a 40-byte key, computed as the client's key class computes it.
    public static int partitionOf(byte[] key) {
        ByteBuffer b = ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN);
        int flags = flagsOf(key);
        if ((flags & FLAG_SELECT_PART) != 0) {
            return b.getInt(OBJ_ID);
        }
        int appId = b.getInt(APP_ID);
        if (appId == 0x40000000) {
            return b.getInt(EXT_OBJ_ID + 4);
        }
        int part = hashHash(b.getInt(OBJ_ID) ^ b.getInt(OBJ_ID + 4), b.getInt(OBJ_ID + 8) ^ b.getInt(OBJ_ID + 12));
        if ((flags & FLAG_USE_EXT_ID) != 0) {
            int ext = hashHash(b.getInt(EXT_OBJ_ID) ^ b.getInt(EXT_OBJ_ID + 4), b.getInt(EXT_OBJ_ID + 8) ^ b.getInt(EXT_OBJ_ID + 12));
            part = hashHash(part, ext);
        }
        part = hashHash(part, appId & 0xFFFFFFF);
        return (int) ((part & 0xFFFFFFFFL) % 1024);
    }

    // Must stay the same function as the client's BitConverter.Hash_hash.
    static int hashHash(int a, int b) {
        int h = a * 0x9E3779B1 + b;
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectId other && appId == other.appId && Arrays.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return 31 * appId + Arrays.hashCode(id);
    }
}
