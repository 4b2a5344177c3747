// Part of a stand-in for the grid server (not the real server): objects per app id with versions, locks and timeouts.
package com.evtania.gridserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ObjectStore {
    // App id of the key-string lookup: (app & 0x0FFFFFFF) | 0x50000000.
    static final int KEY_STRING_APP = 0x50000000;
    static final int METADATA_SIZE = 448;
    static final long SWEEP_INTERVAL_MILLIS = 100;

    // PUT param1 bits.
    static final int PUT_PLAIN = 0x8;
    static final int PUT_METADATA = 0x10;
    static final int PUT_ABSOLUTE = 0x40;
    static final int PUT_UPDATE = 0x200;
    static final int PUT_LOCK_ON_CREATE = 0x400;
    static final int PUT_LOCKED = 0x800;
    static final int PUT_UNLOCK = 0x1000;
    static final int PUT_SAME_VERSION = 0x2000;
    static final int PUT_EXT_DATA = 0x4000;
    static final int PUT_RESET_ON_UPDATE = 0x100000;
    static final int POLICY_BITS = 0x1 | 0x2 | PUT_ABSOLUTE | 0x80 | 0x100 | StoredObject.POLICY_PRESENT
            | 0x10000 | 0x20000 | 0x80000 | PUT_RESET_ON_UPDATE;

    // READ param2 bits.
    static final int READ_LOCK = 0x10;
    static final int READ_PARTITION = 0x400;
    static final int NEW_TICKET = 0x800;
    static final int READ_DT_STATS = 0x10000;

    private final Map<ObjectId, StoredObject> objects = new HashMap<>();
    // Key strings (extended-data block 1) by object id with the app id masked to 28 bits; kept until CLEAR.
    private final Map<ObjectId, byte[]> keyStrings = new HashMap<>();
    private int lastVersion;
    // The param2 bits of the last READ, LK_READ or READMETA (0x40 remote store, 0x200 sync only, ...).
    private volatile int lastReadFlags;
    private final Thread sweeper;
    private volatile boolean running = true;
    // Asked before an expired object is removed; true keeps it (EventHub: an expiration event is pending).
    volatile Predicate<StoredObject> expiryHook = o -> false;

    ObjectStore() {
        sweeper = new Thread(this::sweepLoop, "grid-server-sweeper");
        sweeper.setDaemon(true);
        sweeper.start();
    }

    void close() {
        running = false;
        sweeper.interrupt();
    }

    // ---- methods for the other parts of the stand-in ----

    // The 40-byte keys of every object of an app.
    public synchronized List<byte[]> keysOf(int appId) {
        List<byte[]> keys = new ArrayList<>();
        for (StoredObject o : objects.values()) {
            if (o.id.appId() == appId) {
                keys.add(o.key);
            }
        }
        return keys;
    }

    // The object stored under a 40-byte key, or null (read fields that writes change while synchronized on the store).
    public synchronized StoredObject get(byte[] key) {
        return objects.get(ObjectId.of(key));
    }

    // The value stored under a 40-byte key, or null.
    public synchronized byte[] getValue(byte[] key) {
        StoredObject o = objects.get(ObjectId.of(key));
        return o == null ? null : o.value;
    }

    // The properties blob (extended-data block 2) stored under a 40-byte key, or null.
    public synchronized byte[] getProperties(byte[] key) {
        StoredObject o = objects.get(ObjectId.of(key));
        return o == null ? null : o.properties;
    }

    // The param2 bits of the last READ, LK_READ or READMETA request.
    public int getLastReadFlags() {
        return lastReadFlags;
    }

    // Removes the object under a 40-byte key; false if there was none.
    public synchronized boolean remove(byte[] key) {
        return objects.remove(ObjectId.of(key)) != null;
    }

    // Restarts the timeout of the object under a 40-byte key (an expiration handler kept it).
    public synchronized void restartTimeout(byte[] key) {
        StoredObject o = objects.get(ObjectId.of(key));
        if (o != null) {
            o.restartTimeout(System.currentTimeMillis());
        }
    }

    // The expiry step for one object whose timeout has passed: removes it unless it was touched meanwhile.
    // The expiration event hooks in here; it runs on the sweeper thread once per sweep while the object stays expired.
    protected void expire(StoredObject object) {
        if (expiryHook.test(object)) {
            return;
        }
        synchronized (this) {
            if (objects.get(object.id) == object && object.isExpired(System.currentTimeMillis())) {
                objects.remove(object.id);
            }
        }
    }

    // ---- requests ----

    // 0x25 PUT: create only, plain put, update, create-and-lock, locked update, versioned update.
    synchronized Frame put(Frame request) {
        int flags = request.param1();
        byte[] key = request.getKey(Frame.KEY);
        ObjectId id = ObjectId.of(key);
        byte[] body = request.body();
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        int dataLen = request.getInt(Frame.DATA_LEN);

        int numBlocks = 0;
        int extHeaderLen = 0;
        int[] blockLen = new int[3];
        int[] blockType = new int[3];
        if ((flags & PUT_EXT_DATA) != 0) {
            numBlocks = Math.min(b.getInt(12), 3);
            extHeaderLen = numBlocks < 3 ? 32 : 40;
            for (int i = 0; i < numBlocks; i++) {
                blockLen[i] = b.getInt(16 + 8 * i);
                blockType[i] = b.getInt(20 + 8 * i);
            }
        }
        int pos = extHeaderLen;
        if ((flags & PUT_METADATA) != 0) {
            pos += request.getInt(Frame.TOTAL_LEN) - dataLen - extHeaderLen - blockLen[0] - blockLen[1] - blockLen[2];
        }
        byte[] value = Arrays.copyOfRange(body, pos, pos + dataLen);
        pos += dataLen;
        byte[] keyString = null;
        byte[] properties = null;
        List<byte[]> extraParents = new ArrayList<>();
        for (int i = 0; i < numBlocks; i++) {
            byte[] block = Arrays.copyOfRange(body, pos, pos + blockLen[i]);
            pos += blockLen[i];
            if (blockType[i] == 1) {
                keyString = block;
            } else if (blockType[i] == 2) {
                properties = block;
            } else if (blockType[i] == 3) {
                for (int k = 0; k + Frame.KEY_SIZE <= block.length; k += Frame.KEY_SIZE) {
                    extraParents.add(Arrays.copyOfRange(block, k, k + Frame.KEY_SIZE));
                }
            }
        }

        long now = System.currentTimeMillis();
        int ticket = request.lockTicket();
        Frame reply = request.reply(MsgType.ACCESS_RPY);
        StoredObject o = objects.get(id);
        int ret;
        if ((flags & PUT_UPDATE) != 0) {
            if (o == null) {
                return status(reply, RetCode.NOT_FOUND);
            }
            boolean lockedUpdate = (flags & PUT_LOCKED) != 0;
            if (lockedUpdate ? o.lockTicket != ticket : o.lockTicket != 0) {
                return status(reply, RetCode.WRONG_CLIENT);
            }
            // Without a policy param2 is the expected version; with one it is the backing-store interval.
            if ((flags & PUT_SAME_VERSION) != 0 && (flags & StoredObject.POLICY_PRESENT) == 0
                    && request.param2() != o.version) {
                return status(reply, RetCode.VERSION_MISMATCH);
            }
            o.key = key;
            // An update with a policy takes its timeout and bits; an update sends no parents, so the object keeps its own.
            if ((flags & StoredObject.POLICY_PRESENT) != 0) {
                applyPolicy(o, request, key);
            }
            write(o, value, properties, now);
            if (lockedUpdate && (flags & PUT_UNLOCK) != 0) {
                o.lockTicket = 0;
            }
            ret = RetCode.SUCCESS;
        } else {
            boolean plain = (flags & PUT_PLAIN) != 0;
            if (o != null && !plain) {
                return status(reply, RetCode.OBJECT_EXISTS);
            }
            if (o != null && o.lockTicket != 0) {
                return status(reply, RetCode.OBJECT_LOCKED);
            }
            StoredObject old = o;
            o = new StoredObject(id);
            o.key = key;
            o.createTimeMillis = old == null ? now : old.createTimeMillis;
            if (old != null) {
                o.readCount = old.readCount;
                o.updateCount = old.updateCount;
            }
            applyPolicy(o, request, key);
            o.parents.addAll(extraParents);
            write(o, value, properties, now);
            if (old == null) {
                o.updateCount = 0;
            }
            if (!plain && (flags & PUT_LOCK_ON_CREATE) != 0) {
                o.lockTicket = ticket;
                ret = RetCode.SUCCESS;
            } else if (plain && old != null) {
                ret = RetCode.OBJECT_UPDATED;
            } else {
                ret = RetCode.OBJECT_ADDED;
            }
            objects.put(id, o);
        }
        if (keyString != null) {
            keyStrings.put(keyStringId(id), keyString);
        }
        reply.setInt(Frame.LOCK_TKT, o.lockTicket);
        reply.setInt(Frame.PARAM1, o.version);
        return status(reply, ret);
    }

    // 0x03 READ and 0x06 LK_READ: the value, a lock, a partition's key list, or a key string.
    synchronized Frame read(Frame request) {
        lastReadFlags = request.param2();
        byte[] key = request.getKey(Frame.KEY);
        int appId = ObjectId.appIdOf(key);
        Frame reply = request.reply(MsgType.ACCESS_RPY);
        if ((request.param2() & READ_DT_STATS) != 0) {
            // Digital-twin statistics: the stand-in keeps no digital-twin engine, so there are none.
            return status(reply, RetCode.NOT_FOUND);
        }
        if ((ObjectId.flagsOf(key) & ObjectId.FLAG_SELECT_PART) != 0 && (request.param2() & READ_PARTITION) != 0) {
            int partition = ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN).getInt(ObjectId.OBJ_ID);
            return partitionKeys(reply, appId, partition);
        }
        if ((appId & 0xF0000000) == KEY_STRING_APP) {
            byte[] keyString = keyStrings.get(keyStringId(ObjectId.of(key)));
            if (keyString == null) {
                return status(reply, RetCode.NOT_FOUND);
            }
            reply.setInt(Frame.PARAM1, 1);
            reply.setBody(keyString);
            return status(reply, RetCode.SUCCESS);
        }
        StoredObject o = objects.get(ObjectId.of(key));
        if (o == null) {
            return status(reply, RetCode.NOT_FOUND);
        }
        boolean locking = request.msgType() == MsgType.LK_READ || (request.param2() & READ_LOCK) != 0;
        long now = System.currentTimeMillis();
        if (locking && !takeLock(o, request)) {
            return lockRefused(reply, request, o.value);
        }
        o.readCount++;
        touch(o, now);
        reply.setInt(Frame.PARAM1, o.version);
        reply.setBody(o.value);
        return lockedOrSuccess(reply, request, locking);
    }

    // 0x1F READMETA: the metadata struct, with the same lock rules as READ.
    synchronized Frame readMetadata(Frame request) {
        lastReadFlags = request.param2();
        Frame reply = request.reply(MsgType.ACCESS_RPY);
        StoredObject o = objects.get(ObjectId.of(request.getKey(Frame.KEY)));
        if (o == null) {
            return status(reply, RetCode.NOT_FOUND);
        }
        boolean locking = (request.param2() & READ_LOCK) != 0;
        if (locking && !takeLock(o, request)) {
            return lockRefused(reply, request, metadata(o));
        }
        reply.setInt(Frame.PARAM1, o.version);
        reply.setBody(metadata(o));
        return lockedOrSuccess(reply, request, locking);
    }

    // 0x04 REMOVE (ignores locks) and 0x08 UNLK_REMOVE (needs the lock ticket).
    synchronized Frame remove(Frame request) {
        Frame reply = request.reply(MsgType.ACCESS_RPY);
        ObjectId id = ObjectId.of(request.getKey(Frame.KEY));
        StoredObject o = objects.get(id);
        if (o == null) {
            return status(reply, RetCode.NOT_FOUND);
        }
        if (request.msgType() == MsgType.UNLK_REMOVE && o.lockTicket != request.lockTicket()) {
            return status(reply, o.lockTicket != 0 ? RetCode.OBJECT_LOCKED : RetCode.WRONG_CLIENT);
        }
        objects.remove(id);
        return status(reply, RetCode.SUCCESS);
    }

    // 0x09 LOCK: takes a lock with a new ticket (param2 0x800) or refreshes the one held.
    synchronized Frame lock(Frame request) {
        Frame reply = request.reply(MsgType.ACCESS_RPY);
        StoredObject o = objects.get(ObjectId.of(request.getKey(Frame.KEY)));
        if (o == null) {
            return status(reply, RetCode.NOT_FOUND);
        }
        if (!takeLock(o, request)) {
            return status(reply, RetCode.OBJECT_LOCKED);
        }
        touch(o, System.currentTimeMillis());
        reply.setInt(Frame.LOCK_TKT, o.lockTicket);
        return status(reply, o.lockTicket);
    }

    // 0x0A UNLOCK: releases the lock held by the ticket (0 = unconditionally).
    synchronized Frame unlock(Frame request) {
        Frame reply = request.reply(MsgType.ACCESS_RPY);
        StoredObject o = objects.get(ObjectId.of(request.getKey(Frame.KEY)));
        if (o == null) {
            return status(reply, RetCode.NOT_FOUND);
        }
        int ticket = request.lockTicket();
        if (ticket != 0 && o.lockTicket != ticket) {
            return status(reply, RetCode.WRONG_CLIENT);
        }
        o.lockTicket = 0;
        return status(reply, RetCode.SUCCESS);
    }

    // 0x18 CLEAR: removes every object of the app in param1.
    synchronized Frame clear(Frame request) {
        int appId = request.param1();
        objects.keySet().removeIf(id -> id.appId() == appId);
        keyStrings.keySet().removeIf(id -> id.appId() == (appId & 0x0FFFFFFF));
        Frame reply = request.reply(MsgType.CLEAR_RPY);
        reply.setInt(Frame.PARAM1, appId);
        return status(reply, RetCode.SUCCESS);
    }

    // ---- internals ----

    private static Frame status(Frame reply, int retCode) {
        reply.setInt(Frame.RET_CODE, retCode);
        return reply;
    }

    private int nextVersion() {
        if (++lastVersion == 0) {
            lastVersion = 1;
        }
        return lastVersion;
    }

    private static ObjectId keyStringId(ObjectId id) {
        return id.withAppId(id.appId() & 0x0FFFFFFF);
    }

    // Stores a new value (and properties, when sent) with a new version.
    private void write(StoredObject o, byte[] value, byte[] properties, long now) {
        o.value = value;
        // A write without properties leaves none: the old ones would let queries find a value they no longer describe.
        o.properties = properties;
        o.version = nextVersion();
        o.updateTimeMillis = now;
        o.updateCount++;
        if (o.timeoutType != StoredObject.ABSOLUTE) {
            o.restartTimeout(now);
        }
    }

    // Takes the timeout (ret_code), the policy bits and the first two parents (key1, key2) of a PUT.
    private static void applyPolicy(StoredObject o, Frame request, byte[] key) {
        int flags = request.param1();
        int timeout = request.retCode();
        o.timeoutSeconds = (timeout & 0x10000000) != 0 ? timeout & 0x0FFFFFFF : timeout * 60;
        o.restartTimeout(System.currentTimeMillis());
        if ((flags & StoredObject.POLICY_PRESENT) == 0) {
            return;
        }
        o.policyFlags = flags & POLICY_BITS;
        o.timeoutType = (flags & PUT_ABSOLUTE) != 0 ? StoredObject.ABSOLUTE
                : (flags & PUT_RESET_ON_UPDATE) != 0 ? StoredObject.RESET_ON_UPDATE : StoredObject.SLIDING;
        if ((flags & (StoredObject.REFRESH_AHEAD | StoredObject.WRITE_BEHIND)) != 0) {
            o.backingStoreInterval = request.param2();
        }
        o.coherencyInterval = request.getInt(Frame.PARAM4);
        for (int off : new int[] {Frame.KEY1, Frame.KEY2}) {
            byte[] parent = request.getKey(off);
            if (!isNullKey(parent)) {
                o.parents.add(parent);
            }
        }
    }

    private static boolean isNullKey(byte[] key) {
        for (byte x : key) {
            if (x != 0) {
                return false;
            }
        }
        return true;
    }

    // A read or lock restarts a sliding timeout.
    private static void touch(StoredObject o, long now) {
        if (o.timeoutType == StoredObject.SLIDING) {
            o.restartTimeout(now);
        }
    }

    // Takes the lock with the request's ticket if it is free and a new ticket was asked for (param2 0x800), or
    // confirms the ticket already holds it.
    private static boolean takeLock(StoredObject o, Frame request) {
        int ticket = request.lockTicket();
        if (ticket != 0 && o.lockTicket == ticket) {
            return true;
        }
        if (o.lockTicket == 0 && ticket != 0 && (request.param2() & NEW_TICKET) != 0) {
            o.lockTicket = ticket;
            return true;
        }
        return false;
    }

    // -2: with a new ticket the body is sent (already locked); for a held ticket no body (lock lost).
    private static Frame lockRefused(Frame reply, Frame request, byte[] body) {
        if ((request.param2() & NEW_TICKET) != 0) {
            reply.setBody(body);
        }
        return status(reply, RetCode.OBJECT_LOCKED);
    }

    // A locked read answers with the ticket in ret_code and lock_tkt; a plain read with 1.
    private static Frame lockedOrSuccess(Frame reply, Frame request, boolean locking) {
        if (locking) {
            reply.setInt(Frame.LOCK_TKT, request.lockTicket());
            return status(reply, request.lockTicket());
        }
        return status(reply, RetCode.SUCCESS);
    }

    // The SossKeyList of an app's keys in one partition.
    private Frame partitionKeys(Frame reply, int appId, int partition) {
        List<byte[]> keys = new ArrayList<>();
        for (byte[] key : keysOf(appId)) {
            if (ObjectId.partitionOf(key) == partition) {
                keys.add(key);
            }
        }
        reply.setBody(keyList(keys));
        return status(reply, RetCode.SUCCESS);
    }

    // A SossKeyList body: reserved, count, then the 40-byte keys.
    public static byte[] keyList(List<byte[]> keys) {
        ByteBuffer b = ByteBuffer.allocate(8 + Frame.KEY_SIZE * keys.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).putInt(keys.size());
        for (byte[] key : keys) {
            b.put(key);
        }
        return b.array();
    }

    // The 448-byte metadata struct, followed by parents beyond the first two.
    private static byte[] metadata(StoredObject o) {
        int extra = Math.max(0, o.parents.size() - 2);
        ByteBuffer b = ByteBuffer.allocate(METADATA_SIZE + Frame.KEY_SIZE * extra).order(ByteOrder.LITTLE_ENDIAN);
        int policy = o.policyFlags;
        boolean hasPolicy = (policy & StoredObject.POLICY_PRESENT) != 0;
        b.putInt(320, o.value.length);
        b.putInt(324, o.timeoutSeconds);
        b.put(328, (byte) o.timeoutType);
        b.put(329, (byte) (!hasPolicy || (policy & StoredObject.ALLOW_LRU) != 0 ? 1 : 0));
        b.put(330, (byte) ((policy & StoredObject.ALLOW_REPLICATION) != 0 ? 1 : 0));
        b.put(331, (byte) o.getBackingStoreMode());
        b.putShort(332, (short) o.parents.size());
        b.put(335, (byte) 1);
        b.putInt(336, o.backingStoreInterval);
        b.putInt(340, o.coherencyInterval);
        b.putInt(344, (int) o.readCount);
        b.putInt(348, (int) o.updateCount);
        for (int i = 0; i < o.parents.size(); i++) {
            b.put(i < 2 ? 352 + Frame.KEY_SIZE * i : METADATA_SIZE + Frame.KEY_SIZE * (i - 2), o.parents.get(i), 0, Frame.KEY_SIZE);
        }
        b.put(436, (byte) ((policy & StoredObject.COHERENCY_POLL) != 0 ? 1 : (policy & StoredObject.COHERENCY_NOTIFY) != 0 ? 2 : 0));
        b.put(439, (byte) ((policy & StoredObject.ALLOW_REMOTE) != 0 ? 1 : 0));
        b.putInt(440, (int) (o.createTimeMillis / 1000));
        b.putInt(444, (int) (o.updateTimeMillis / 1000));
        return b.array();
    }

    private void sweepLoop() {
        while (running) {
            try {
                Thread.sleep(SWEEP_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            List<StoredObject> expired = new ArrayList<>();
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (StoredObject o : objects.values()) {
                    if (o.isExpired(now)) {
                        expired.add(o);
                    }
                }
            }
            for (StoredObject o : expired) {
                expire(o);
            }
        }
    }
}
