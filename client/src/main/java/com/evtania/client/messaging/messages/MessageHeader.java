package com.evtania.client.messaging.messages;

import com.evtania.client.caching.ObjectKey;
import com.evtania.client.util.BitConverter;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Header of the messages exchanged between client and server.
 * <p/>
 * Internal implementation details:
 * <p/>
 * This class is intended to be recycled, but users of this class do not need to know that.  For
 * this reason, the default constructor is private.  To obtain a message header from this class, use
 * one of the static get methods.  Note that message headers initialize themselves both when they are
 * created and when they are recycled.  The static recycledHeaders field is the pool from which headers
 * are taken.
 */

public class MessageHeader extends SossStruct implements RecyclableResource {

    private static final int MAX_RECYCLED_HEADER_COUNT = 256;
    /**
     * Pool behind the static get methods. The factory builds headers through the private
     * constructor, and MAX_RECYCLED_HEADER_COUNT is passed to the recycler as its limit.
     */
    private static final StructRecycler<MessageHeader> recycledHeaders = new StructRecycler<MessageHeader>(new ResourceFactory<MessageHeader>() {
        @Override
        public MessageHeader getNewResource() {
            return new MessageHeader();
        }
    }, MAX_RECYCLED_HEADER_COUNT);

    /**
     * Request counter used for lock tickets. setupNewLockTicket resets it to 1 once it passes 255,
     * so it always fits in one byte.
     */
    static AtomicInteger req_id = new AtomicInteger(1);
    private static int _processId, _clientId;
    /**
     * Zero means the size has not been read yet. getHeaderSize fills it in on first use.
     */
    private static int _headerSize;

    /**
     * SossUnion to hold our booleans.
     */
    private static class BoolParams extends SossUnion {

        public Struct.Signed32 ulong_val = new Struct.Signed32();
        public BoolParamValues bool_vals = this.inner(new BoolParamValues());

        class BoolParamValues extends SossStruct {
            public Struct.Bool absolute_timeout = new Struct.Bool();
            public Struct.Bool allow_lru = new Struct.Bool();
            public Struct.Bool allow_repl = new Struct.Bool();
            public Struct.Unsigned8 ext_flags = new Struct.Unsigned8();
        }
    }

    private final Int32 code = new Int32();
    private final Int32 ver = new Int32();
    private final Int32 reserved0 = new Int32();
    private final Int32 reserved1 = new Int32();
    private final Int32 pid = new Int32();
    private final Int32 init_count = new Int32();
    private final EnumWithInt32Value<MessageTypes> msg_type = new EnumWithInt32Value<MessageTypes>(MessageTypes.class);
    private final UInt32 param1 = new UInt32();
    private final UInt32 param2 = new UInt32();
    private final Int32 param3 = new Int32();
    private final Int32 param4 = new Int32();
    private final Int32 param5 = new Int32();
    private final SossObjKey key = this.inner(new SossObjKey());
    private final SossObjKey key1 = this.inner(new SossObjKey());
    private final SossObjKey key2 = this.inner(new SossObjKey());
    private final Int32 total_len = new Int32();
    private final Int32 data_len = new Int32();
    private final Int32 ret_code = new Int32();
    private final Int32 lock_tkt = new Int32();
    private final Int32 auth_tkt = new Int32();
    private final Int32 reserved2 = new Int32();
    private final Int32 msg_flags = new Int32();
    private final Int16 client_version = new Int16();
    private final Int16 reserved4 = new Int16();
    private final Int32 cookie_lower = new Int32();
    private final Int32 cookie_upper = new Int32();

    private MessageTypes _messageType = null;

    static {
        // hostId stays a random value when the local host cannot be resolved.
        Random r = new Random(System.nanoTime());
        int hostId = r.nextInt();
        try {
            InetAddress addr = InetAddress.getLocalHost();
            hostId = BitConverter.hashStringOneInt(addr.getHostAddress());
        } catch (UnknownHostException ignored) {
        }

        // The process id is random for each class load, and 0 is replaced by 1, so it is never
        // zero.
        _processId = r.nextInt();
        if (_processId == 0) {
            _processId = 1;
        }
        // Low byte of hostId goes in bits 8-15 and low byte of the process id in bits 0-7. For
        // example, hostId 0x1234AB and process id 0x56CD give 0xABCD.
        _clientId = ((hostId & 0xFF) << 8) | (_processId & 0xFF);
        _headerSize = 0;
    }

    private MessageHeader() {
        initialize();
    }

    @Override
    public void initialize() {
        // code and ver must equal the constants that get(ByteBuffer) checks, or the headers this
        // client writes will not match what it accepts.
        code.set(Constants.CLMSG_HDR_CODE);
        ver.set(Constants.CLMSG_VER);
        reserved0.set(0);
        reserved1.set(0);
        pid.set(_processId);
        init_count.set(getInitCount());
        // Also sets the cached _messageType.
        setMessageType(MessageTypes.CLMSG_NULL_MSG);
        param1.set(0);
        param2.set(0);
        param3.set(0);
        param4.set(0);
        param5.set(0);
        total_len.set(0);
        data_len.set(0);
        ret_code.set(0);
        lock_tkt.set(0);
        auth_tkt.set(0);
        reserved2.set(0);
        // Bit 0x0002 starts set. The flag setters only OR bits in, so no bit is cleared until the
        // next initialize.
        msg_flags.set(Constants.CLMSG_FLAG_IS_JAVA_REQ);
        reserved4.set((short) 0);
        client_version.set((short) 394);
        cookie_lower.set(0);
        cookie_upper.set(0);
    }

    @Override
    public void conditionResource() {
        // Runs a full initialize, then clears the cached type so getMessageType decodes it again
        // from msg_type.
        initialize();
        code.set(Constants.CLMSG_HDR_CODE);
        ver.set(Constants.CLMSG_VER);
        pid.set(_processId);
        init_count.set(getInitCount());
        _messageType = null;
    }

    @Override
    public void recycle() {
        // The cache is cleared before the header goes back to the pool. The caller must not touch
        // the header after this.
        _messageType = null;
        recycledHeaders.releaseResource(this);
    }

    public static MessageHeader get(MessageTypes messageType) {
        MessageHeader h = recycledHeaders.getResource();
        h.setMessageType(messageType);
        return h;
    }

    public static MessageHeader get() {
        return recycledHeaders.getResource();
    }

    public static MessageHeader get(MessageTypes messageType, int param1) {
        MessageHeader h = MessageHeader.get(messageType);
        h.param1.set(param1);
        return h;
    }

    /**
     * Zero for dataLength or lockTicket is skipped, so the field keeps the value the header came
     * with from the pool.
     */
    public static MessageHeader get(MessageTypes messageType, ObjectKey key, int dataLength, int lockTicket) {
        final MessageHeader h = MessageHeader.get(messageType);
        h.key.set(key);
        if (dataLength != 0) {
            h.data_len.set(dataLength);
        }
        if (lockTicket != 0) {
            h.lock_tkt.set(lockTicket);
        }
        return h;
    }

    /**
     * Decodes a header from buf. A wrong magic code or version throws. On success the caller owns
     * the header and must recycle it.
     */
    public static MessageHeader get(ByteBuffer buf) throws MessageDeserializationException {

        MessageHeader h = recycledHeaders.getResource();
        try {
            h.deserialize(buf);
            if (h.code.get() != Constants.CLMSG_HDR_CODE) {
                throw new MessageDeserializationException("MessageHeader code(" + h.code.get() + ") doesn't match expected magic number(" + -1515911423 + ")");
            }
            if (h.ver.get() != Constants.CLMSG_VER) {
                throw new MessageDeserializationException("Message version (" + h.ver.get() + ") does not match expected version (" + 200 + ")");
            }
        } catch (RuntimeException re) {
            // Every failure path returns the header to the pool before rethrowing, so failed reads
            // do not drain it.
            h.recycle();
            throw re;
        } catch (MessageDeserializationException md) {
            h.recycle();
            throw md;
        }
        return h;
    }

    public static int getHeaderSize() {
        if (_headerSize == 0) {
            _headerSize = recycledHeaders.getResourceSize();
        }
        return _headerSize;
    }

    private static int getInitCount() {
        return 1;
    }

    /**
     * Cached. After recycle or conditioning it is null, which forces a fresh decode.
     */
    public MessageTypes getMessageType() {
        if (_messageType == null) {
            _messageType = msg_type.get();
        }

        return _messageType;
    }

    /**
     * Reads the raw field every time and does not use the cache.
     */
    public int getRawMessageType() {
        return msg_type.get().value();
    }

    public void setMessageType(MessageTypes messageType) {
        msg_type.set(messageType);
        _messageType = messageType;
    }

    public int getDataLength() {
        return data_len.get();
    }

    public void setDataLength(int length) {
        data_len.set(length);
    }

    public void setTotalLength(int length) {
        total_len.set(length);
    }

    /**
     * param1 is unsigned. Values above Integer.MAX_VALUE come back negative after the cast.
     */
    public int getParam1() {
        return (int) param1.get();
    }

    public void setParam1(int param1) {
        this.param1.set(param1);
    }

    public void setReserved0(int reserved0) {
        this.reserved0.set(reserved0);
    }

    public void setParam2(int param2) {
        this.param2.set(param2);
    }

    public int getParam2() {
        return (int) param2.get();
    }

    public void setParam3(int param3) {
        this.param3.set(param3);
    }

    public void setParam4(int param4) {
        this.param4.set(param4);
    }

    public void setParam5(int param5) {
        this.param5.set(param5);
    }

    public int getPid() {
        return pid.get();
    }

    /**
     * ONLY USE THIS ON MESSAGES OF TYPE REPLY, NOT REQUEST
     */
    public int getReturnCode() {
        return ret_code.get();
    }

    /**
     * Replies reuse param1 to carry the object version.
     */
    public int getReturnedObjectVersion() {
        return (int) param1.get();
    }

    public void setObjectVersion(int objectVersion) {
        /**
         * Flag 0x00000001: the update only succeeds if the object version
         * matches the expected version passed in param1.
         */

        this.param2.set(this.param2.get() | 0x00000001);
        param1.set(objectVersion);
    }

    /**
     * Requests a read-through for the object contained in the message header. Pass false to have the
     * request marked as asynchronous.
     *
     * @param synchronous whether the read-through is performed synchronously
     */
    public void enableReadThrough(boolean synchronous) {

        // In param2, bit 0x2 requests read-through and bit 0x4 marks it asynchronous. Existing
        // bits are kept.
        long value = (this.param2.get() | Constants.CLMSG_READ_ENABLE_RT);
        if (synchronous == false) {
            value = value | 0x00000004L;
        }
        this.param2.set(value);
    }

    /**
     * Routes the object through the remote store.
     * If the MessageHeader is configured to enable read-through(s) and this method is called, an exception
     * is thrown.
     *
     * @param syncOnly If true, the request is additionally marked as synchronous only.
     */
    public void enableRemoteStore(boolean syncOnly) {
        // Sets bit 0x40, plus 0x200 when syncOnly. The only check is for bit 0x2 already present
        // in param2.
        long value = (this.param2.get());

        if ((value & Constants.CLMSG_READ_ENABLE_RT) != 0) {
            throw new IllegalArgumentException("Can not do read through from both remote and backing stores");
        }
        value = value | Constants.CLMSG_READ_ENABLE_RSTORE_RT;
        if (syncOnly) {
            value = value | Constants.CLMSG_READ_SYNC_ONLY;
        }
        this.param2.set(value);
    }

    /**
     * Passing false adds nothing and does not clear a bit that is already set. The same holds for
     * the two memory-mapped-file setters below.
     */
    public void enableReadPartition(boolean readPartition) {
        long value = this.param2.get();
        if (readPartition) {
            value = value | 0x00000400L;
        }
        this.param2.set(value);
    }

    public void returnMemoryMappedFile(boolean memoryMappedFile) {
        long value = this.param2.get();
        if (memoryMappedFile) {
            value = value | Constants.CLMSG_RETURN_MMFILE;
        }
        this.param2.set(value);
    }

    public void reuseMemoryMappedFile(boolean reuseMemoryMappedFile) {
        long value = this.param2.get();
        if (reuseMemoryMappedFile) {
            value = value | Constants.CLMSG_USE_SUPPLIED_MMFILE;
        }
        this.param2.set(value);
    }

    /**
     * Reads bit 0x1 of param3, not param2.
     */
    public boolean isMemoryMappedFile() {
        return ((this.param3.get() & 0x00000001) != 0);
    }

    /**
     * Requests that the object be locked after it is read.
     */
    public void lockAfterRead() {
        this.param2.set(this.param2.get() | Constants.CLMSG_LOCK_ON_READ);
    }

    /**
     * Stores the timeout in ret_code: whole minutes when the value is divisible by 60,
     * otherwise seconds marked with the 0x10000000 flag.
     */
    public void setTimeoutSeconds(int timeoutValue) {

        // For example, 0 stays 0, 120 becomes 2, and 90 becomes 0x1000005A.
        if (timeoutValue == 0) {
            ret_code.set(0);
        } else if (timeoutValue % 60 == 0) {
            ret_code.set(timeoutValue / 60);
        } else {
            ret_code.set(timeoutValue | Constants.MGTI_TIMEOUT_SECONDS);
        }
    }

    /**
     * Compares MessageHeader objects via their embedded key's equality.
     *
     * @param otherHeader the other MessageHeader to check key equality against
     * @return true if the two MessageHeader key's are equal.
     */
    public boolean keyEqualsKeyOf(MessageHeader otherHeader) {
        if (otherHeader == null) {
            throw new NullPointerException("otherHeader must not be null.");
        }
        return key.equals(otherHeader.key);
    }

    /**
     * Looks the field up only in the runtime class by name and calls its offset() method. Any
     * failure, including an unknown name, returns -1.
     */
    int getOffsetOf(String fieldName) {
        try {
            Field f = this.getClass().getDeclaredField(fieldName);
            Object o = f.get(this);
            return (Integer) (o.getClass().getMethod("offset").invoke(o));
        } catch (Exception e) {
            return -1;
        }
    }

    public String getKeyAsString() {
        return key.toString();
    }

    public ObjectKey getKey() {

        return new ObjectKey(key);
    }

    /**
     * BEWARE OF OVERRIDING THE KEY IN USUAL MESSAGE HEADERS, THE MESSAGE IS ALREADY ASSOCIATED TO
     * A KEY BY CONSTRUCTION, AND THIS WILL CREATE MESSAGE INTEGRITY ISSUES.
     */
    public void setKey(SossObjKey other) {
        key.set(other);
    }

    /**
     * BEWARE OF OVERRIDING THE KEY IN USUAL MESSAGE HEADERS, THE MESSAGE IS ALREADY ASSOCIATED TO
     * A KEY BY CONSTRUCTION, AND THIS WILL CREATE MESSAGE INTEGRITY ISSUES.
     */
    public void setKey(ObjectKey key) {
        this.key.set(key);
    }

    public void setKey1(ObjectKey key) {
        this.key1.set(key);
    }

    public void setKey2(ObjectKey key) {
        this.key2.set(key);
    }

    /**
     * Passing false never clears bit 0x0001.
     */
    public void setHServerRequest(boolean hServer) {
        if (hServer == true) {
            this.msg_flags.set(this.msg_flags.get() | Constants.CLMSG_FLAG_IS_HSERVER_REQ);
        }
    }

    public void setMessageFlags(int flags) {
        this.msg_flags.set(msg_flags.get() | flags);
    }

    public void setLocalHostPresent(boolean localHostPresent) {
        if (localHostPresent) {
            this.msg_flags.set(this.msg_flags.get() | Constants.CLMSG_FLAG_IS_LCL_CLIENT);
        }
    }

    public void setLockTicket(int lockTicket) {
        lock_tkt.set(lockTicket);
    }

    public boolean isNullKey() {
        return key.isNullKey();
    }

    /**
     * Only async replies carry a reply type, held in key2's app id. Every other type gives -1.
     */
    public int getAsyncReplyType() {
        if (getMessageType() == MessageTypes.CLMSG_ASYNC_RPY_MSG) {
            return key2.getAppId();
        } else {
            return -1;
        }
    }

    /**
     * Requests a read-through poll for the object contained in the message header.
     */
    public void enableReadThroughPoll() {

        this.param2.set(this.param2.get() | Constants.CLMSG_READ_IS_RT_POLL);
    }

    /**
     * Returns -1 for types whose requiresKey() is false.
     */
    public int getPreferredPartionNumber() {
        if (getMessageType().requiresKey()) {
            return key.getPartitionNumber();
        }
        return -1;
    }

    public SossObjKey getSossObjKey() {
        return this.key;
    }

    @Override
    public String toString() {
        // A null message type makes name() throw, which is reported as "NULL MESSAGE".
        try {
            return getMessageType().name() + "," + (key.isNullKey() ? "null" : key.toString()) + "," + param1.get() + "," + param2.get() + "," + param3.get() + "," + msg_flags.get();
        } catch (NullPointerException npe) {
            return "NULL MESSAGE";
        }
    }

    int getLockTicket() {
        return lock_tkt.get();
    }

    public long getCookie() {
        // The lower word is masked so its sign bit does not spread into the upper half. For
        // example, upper 1 and lower -1 give 0x1FFFFFFFF.
        return ((long) cookie_upper.get() << 32) | ((long) cookie_lower.get() & 0xFFFFFFFFL);
    }

    public void setCookie(long stateServerCookie) {
        // The unsigned shift takes the high 32 bits. The int cast on the next line keeps the low
        // 32 bits.
        cookie_upper.set((int) (stateServerCookie >>> 32));
        cookie_lower.set((int) stateServerCookie);
    }

    public void setupNewLockTicket() {
        // The request id is 1..255 and never 0.
        int r_id = req_id.updateAndGet(id -> id >= 255 ? 1 : id + 1);
        // Bits 0-15 hold the client id and bits 16-23 the request id. For example, client id
        // 0xABCD with request 5 gives 0x05ABCD.
        lock_tkt.set(_clientId & 0xFFFF | ((r_id & 0xFF) << 16));

        // Flag 0x800 marks that a new lock ticket was set up
        param2.set(this.param2.get() | Constants.CLMSG_IS_NEW_LOCK_TKT);
    }

    public void setUpAuthTicket(int appId) {
        auth_tkt.set(0);
    }

    public int getAuthTicket() {
        return auth_tkt.get();

    }
    public long getSimulationNextTime() {
        // get it from the key
        return this.key.getSimulationNextTime();
    }

    public long getSimulationIterationSize() {
        // get it from the key
        return this.key.getSimulationIterationSize();
    }

    public long getSimulationFlags() {
        // get it from the key
        return  this.key.getSimulationFlags();
    }
}
