/*
 * Checks the byte layout of wire structures: their fixed sizes, that a MessageHeader serialized in
 * native order parses back with its fields intact, how reply return codes and lock tickets map to
 * RequestStatus, and what put and index-list requests write. reply builds a server-style reply by
 * serializing an empty access reply header, patching ints at byte offsets 176 and 180, then
 * parsing it again. Pooled objects taken with get are handed back with recycle once a test has
 * finished with them.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.KeyEncodingResult;
import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.RequestStatus;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WireStructTest {

    @Test
    void structsHaveTheWireSizes() throws Exception {
        assertEquals(208, MessageHeader.getHeaderSize());
        assertEquals(40, new SossObjKey().size());
        assertEquals(140, SossGwyInfo.getStructSize());
        assertEquals(40, new SossIndexSpec().size());
        // Variable structs are parsed from zeroed buffers large enough to hold them, so size
        // reports only the fixed part read.
        assertEquals(504, InvokeParams.deserialize(new byte[1024]).size());
        assertEquals(448, SossObjMetadata.get(new byte[448]).size());
    }

    @Test
    void headerSurvivesItsOwnBytes() throws Exception {
        byte[] keyBytes = new byte[20];
        keyBytes[0] = 7;
        keyBytes[19] = 9;
        ObjectKey key = new ObjectKey(42, new KeyEncodingResult(keyBytes), true, false, false);
        MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_PUT_REQ_MSG, key, 100, 0);
        header.setParam1(0x881C8);
        // A cookie wider than 32 bits checks that the field keeps a full long.
        header.setCookie(0x1_FFFF_FFFFL);
        ByteBuffer buffer = ByteBuffer.allocate(MessageHeader.getHeaderSize()).order(ByteOrder.nativeOrder());
        header.serialize(buffer);
        // flip sets the limit to the bytes written and rewinds to 0, so MessageHeader.get parses
        // from the start.
        buffer.flip();

        assertEquals(0xA5A50701, buffer.getInt(0));
        assertEquals(0x25, buffer.getInt(24));
        // App id 42 is expected at offset 48 of the serialized header.
        assertEquals(42, buffer.getInt(48));
        MessageHeader copy = MessageHeader.get(buffer);
        assertEquals(MessageTypes.CLMSG_PUT_REQ_MSG, copy.getMessageType());
        assertEquals(0x881C8, copy.getParam1());
        assertEquals(100, copy.getDataLength());
        assertEquals(0x1_FFFF_FFFFL, copy.getCookie());
        assertEquals(42, copy.getKey().getAppId());
        assertArrayEquals(copy.getKey().getKeyBytes(), header.getKey().getKeyBytes());
        header.recycle();
        copy.recycle();
    }

    // A reply header with the given return code and lock ticket, as it arrives from the server.
    private static MessageHeader reply(int returnCode, int lockTicket) throws Exception {
        MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_ACCESS_RPY_MSG);
        ByteBuffer buffer = ByteBuffer.allocate(MessageHeader.getHeaderSize()).order(ByteOrder.nativeOrder());
        header.serialize(buffer);
        header.recycle();
        // The header is recycled before patching because only its bytes are needed; get then
        // parses the patched buffer into a new header.
        buffer.putInt(176, returnCode).putInt(180, lockTicket).flip();
        return MessageHeader.get(buffer);
    }

    private static final ObjectKey KEY = new ObjectKey(42, new byte[] {1, 2, 3}, true, false, false);

    @Test
    void grantedLockWithSuccessKeepsItsTicket() throws Exception {
        // Return code 1 with a nonzero ticket gives Success and a lock token carrying exactly that
        // ticket.
        AcquireOrRefreshLockReply lock = new AcquireOrRefreshLockReply(reply(1, 0x05ABCD), KEY, null);
        assertEquals(RequestStatus.Success, lock.getRequestStatus());
        assertEquals(0x05ABCD, lock.getLockToken().value());
    }

    @Test
    void lockedReplyToAReadWithoutTokenIsAlreadyLocked() throws Exception {
        // The same return code -2 means ObjectAlreadyLocked for a read sent without a lock token
        // and LockLostError for one sent with a token.
        assertEquals(RequestStatus.ObjectAlreadyLocked,
                new ReadObjectReply(KEY, reply(-2, 0), null, null, null).getRequestStatus());
        assertEquals(RequestStatus.ObjectAlreadyLocked,
                new ReadMetadataReply(KEY, reply(-2, 0), null, null, null).getRequestStatus());
        assertEquals(RequestStatus.LockLostError,
                new ReadObjectReply(KEY, reply(-2, 0), new LockTokenImpl(0x05ABCD), null, null).getRequestStatus());
    }

    @Test
    void queryReplyReportsItsReturnCode() throws Exception {
        assertEquals(RequestStatus.OperationFailed, new QueryReply(reply(-21, 0)).getStatus());
        assertEquals(RequestStatus.Success, new QueryReply(reply(1, 0)).getStatus());
    }

    @Test
    void putWithPropertySpecAndPlainKeyIsWritten() {
        PutObjectRequest put = new PutObjectRequestBuilder(KEY, new byte[] {9}).withPropertySpec(new byte[] {5, 6}).build();
        MessageHeader header = MessageHeader.get();
        put.init(header);
        // header, 32-byte extended header, the object, then the property spec
        assertEquals(MessageHeader.getHeaderSize() + 32 + 1 + 2, put.write().position());
        header.recycle();
    }

    @Test
    void nullMergeInvokeSendsNoMergeOp() {
        // A null merge is given 7L as its value; the long at offset 16 must hold it and the one at
        // 24 must stay zero.
        SossIndexList list = SossIndexList.getForPMINullMerge(0, 42, true, new IndexCollection(), new byte[] {1}, "op", 7L, 10, true);
        ByteBuffer buffer = ByteBuffer.allocate(list.getVariableSize()).order(ByteOrder.nativeOrder());
        list.serialize(buffer);
        assertEquals(7L, buffer.getLong(16));
        assertEquals(0L, buffer.getLong(24));
        list.recycle();
    }

    @Test
    void pooledIndexListForgetsItsParamKey() {
        // A 70000-byte parameter gets a param key with app id 0x30000000; the small list after
        // recycle must have none, so pooling does not carry the earlier key over.
        SossIndexList large = SossIndexList.getForPMI(0, 42, true, new byte[70000], "op", 7L, 10);
        assertEquals(0x30000000, large.getParamKey().getAppId());
        large.recycle();
        SossIndexList small = SossIndexList.getForPMI(0, 42, true, new byte[10], "op", 7L, 10);
        assertNull(small.getParamKey());
        small.recycle();
    }

    @Test
    void keysEqualOnlyByExtraFlagsHashAlike() {
        byte[] id = {1, 2, 3};
        // The two keys differ only in the extra string bytes, which take no part in equals or
        // hashCode.
        SossObjKey plain = new SossObjKey(new ObjectKey(42, new KeyEncodingResult(id), true, false, false));
        SossObjKey withString = new SossObjKey(new ObjectKey(42,
                new KeyEncodingResult(id, "k".getBytes(StandardCharsets.UTF_8)), true, false, false));
        assertEquals(plain, withString);
        assertEquals(plain.hashCode(), withString.hashCode());
    }

    @Test
    void messageTypeConstantIsNotRewritten() {
        // The shared constant refuses reset, so it keeps its value after the failed call.
        assertThrows(UnsupportedOperationException.class,
                () -> MessageTypes.CLMSG_HOST_IP_RPY_MSG.reset(MessageTypes.CLMSG_HOST_IP_REQ_MSG));
        assertEquals(0x2C, MessageTypes.CLMSG_HOST_IP_RPY_MSG.value());
    }
}
