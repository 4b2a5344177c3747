package com.evtania.client.messaging.messages;

import com.evtania.client.caching.KeyEncodingResult;
import com.evtania.client.caching.ObjectKey;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class WireStructTest {

    @Test
    void structsHaveTheWireSizes() throws Exception {
        assertEquals(208, MessageHeader.getHeaderSize());
        assertEquals(40, new SossObjKey().size());
        assertEquals(140, SossGwyInfo.getStructSize());
        assertEquals(40, new SossIndexSpec().size());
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
        header.setCookie(0x1_FFFF_FFFFL);
        ByteBuffer buffer = ByteBuffer.allocate(MessageHeader.getHeaderSize()).order(ByteOrder.nativeOrder());
        header.serialize(buffer);
        buffer.flip();

        assertEquals(0xA5A50701, buffer.getInt(0));
        assertEquals(0x25, buffer.getInt(24));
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
}
