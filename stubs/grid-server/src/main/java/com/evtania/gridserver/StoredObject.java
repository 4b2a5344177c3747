// Part of a stand-in for the grid server (not the real server): one stored object and its state.
package com.evtania.gridserver;

import java.util.ArrayList;
import java.util.List;

public class StoredObject {
    // Timeout types as the metadata's absolute_timeout field gives them.
    public static final int SLIDING = 0;
    public static final int ABSOLUTE = 1;
    public static final int RESET_ON_UPDATE = 2;

    // PUT param1 policy bits kept in policyFlags.
    public static final int POLICY_PRESENT = 0x8000;
    public static final int REFRESH_AHEAD = 0x1;
    public static final int WRITE_BEHIND = 0x2;
    public static final int ALLOW_LRU = 0x80;
    public static final int ALLOW_REPLICATION = 0x100;
    public static final int ALLOW_REMOTE = 0x80000;
    public static final int COHERENCY_NOTIFY = 0x20000;
    public static final int COHERENCY_POLL = 0x10000;

    final ObjectId id;
    byte[] key;
    byte[] value;
    int version;
    int lockTicket;
    int timeoutSeconds;
    int timeoutType;
    long deadlineMillis;
    int policyFlags;
    int backingStoreInterval;
    int coherencyInterval;
    byte[] properties;
    final List<byte[]> parents = new ArrayList<>();
    long createTimeMillis;
    long updateTimeMillis;
    long readCount;
    long updateCount;

    StoredObject(ObjectId id) {
        this.id = id;
    }

    public ObjectId getId() {
        return id;
    }

    // The 40-byte key as the client last sent it.
    public byte[] getKey() {
        return key;
    }

    public int getVersion() {
        return version;
    }

    // The backing-store mode: 0 none, 1 refresh-ahead, 2 write-behind.
    public int getBackingStoreMode() {
        if ((policyFlags & POLICY_PRESENT) == 0) {
            return 0;
        }
        return (policyFlags & REFRESH_AHEAD) != 0 ? 1 : (policyFlags & WRITE_BEHIND) != 0 ? 2 : 0;
    }

    // The backing-store event interval in seconds.
    public int getBackingStoreInterval() {
        return backingStoreInterval;
    }

    // Restarts the object's timeout from now (no-op without a timeout).
    void restartTimeout(long now) {
        deadlineMillis = timeoutSeconds == 0 ? 0 : now + timeoutSeconds * 1000L;
    }

    boolean isExpired(long now) {
        return deadlineMillis != 0 && now >= deadlineMillis;
    }
}
